// Stand-in for AndroidX WebKit's androidx.webkit.WebViewFeature (androidx.webkit:webkit is not
// served by any reachable registry). The WebView is a renderer, so the stand-in reports the
// features it implements itself: only the proxy override.
package androidx.webkit;

/** Tells whether the WebView in use supports a feature. */
public final class WebViewFeature {
    /** Feature name for {@link ProxyController#setProxyOverride}. */
    public static final String PROXY_OVERRIDE = "PROXY_OVERRIDE";

    private WebViewFeature() {
    }

    /** True for the features this stand-in implements. */
    public static boolean isFeatureSupported(String feature) {
        return PROXY_OVERRIDE.equals(feature);
    }
}
