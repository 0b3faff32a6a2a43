package app.browser;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.util.concurrent.Executor;

public abstract class ProxyOverride {

  /**
   * Sets the WebView proxy override and hands the callback with the executor to it; with no proxy
   * the callback runs right away.
   */
  public static void apply(String rawProxy, Executor executor, Runnable ready) {
    // Invalid input throws IllegalArgumentException before any override is set.
    String proxyUrl = ProxyUrls.normalize(rawProxy);
    // With no proxy, ready runs on the calling thread, not on the executor.
    if (proxyUrl.isEmpty()) {
      ready.run();
      return;
    }
    // Fails instead of continuing without the proxy.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) throw new IllegalStateException("WebView proxy override unavailable");
    ProxyConfig config = new ProxyConfig.Builder().addProxyRule(proxyUrl).removeImplicitRules().build();
    ProxyController.getInstance().setProxyOverride(config, executor, ready);
  }
}
