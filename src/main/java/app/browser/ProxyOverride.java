package app.browser;

import D1.a_2;
import D1.b_2;
import D1.e_2;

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
    if (!e_2.a("PROXY_OVERRIDE")) throw new IllegalStateException("WebView proxy override unavailable");
    a_2 config = new a_2.a_3().b(proxyUrl).f().c();
    b_2.a().b(config, executor, ready);
  }
}
