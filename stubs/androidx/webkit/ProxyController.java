// Stand-in for AndroidX WebKit's androidx.webkit.ProxyController (androidx.webkit:webkit is not
// served by any reachable registry). The WebView is a renderer, so this plain stand-in keeps the
// override it was given (readable through getProxyOverride) and runs the listener on the executor.
package androidx.webkit;

import java.util.concurrent.Executor;

/** The process-wide proxy override of the app's WebViews. */
public final class ProxyController {
    private static final ProxyController INSTANCE = new ProxyController();

    private volatile ProxyConfig proxyOverride;

    private ProxyController() {
    }

    public static ProxyController getInstance() {
        return INSTANCE;
    }

    /** Sets the override, then runs listener on executor once it is in effect. */
    public void setProxyOverride(ProxyConfig proxyConfig, Executor executor, Runnable listener) {
        proxyOverride = proxyConfig;
        executor.execute(listener);
    }

    /** Stand-in only: the override in effect, or null when none is set. */
    public ProxyConfig getProxyOverride() {
        return proxyOverride;
    }
}
