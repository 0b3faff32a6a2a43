// Stand-in for AndroidX WebKit's androidx.webkit.ProxyConfig (androidx.webkit:webkit is not
// served by any reachable registry). Holds the rules the builder was given.
package androidx.webkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Proxy settings for {@link ProxyController#setProxyOverride}. */
public final class ProxyConfig {
    /** Scheme filter that matches every URL. */
    public static final String MATCH_ALL_SCHEMES = "*";

    /** Bypass rule that removes the implicit bypass of loopback and localhost. */
    private static final String REMOVE_IMPLICIT_RULES = "<-loopback>";

    private final List<ProxyRule> proxyRules;
    private final List<String> bypassRules;

    private ProxyConfig(List<ProxyRule> proxyRules, List<String> bypassRules) {
        this.proxyRules = Collections.unmodifiableList(new ArrayList<>(proxyRules));
        this.bypassRules = Collections.unmodifiableList(new ArrayList<>(bypassRules));
    }

    /** The proxies in the order they are tried. */
    public List<ProxyRule> getProxyRules() {
        return proxyRules;
    }

    /** The rules of URLs that skip the proxies; "<-loopback>" after removeImplicitRules(). */
    public List<String> getBypassRules() {
        return bypassRules;
    }

    /** A proxy URL and the scheme filter it applies to. */
    public static final class ProxyRule {
        private final String url;
        private final String schemeFilter;

        ProxyRule(String url, String schemeFilter) {
            this.url = url;
            this.schemeFilter = schemeFilter;
        }

        public String getUrl() {
            return url;
        }

        public String getSchemeFilter() {
            return schemeFilter;
        }
    }

    /** Collects proxy and bypass rules. */
    public static final class Builder {
        private final List<ProxyRule> proxyRules = new ArrayList<>();
        private final List<String> bypassRules = new ArrayList<>();

        /** Adds a proxy used for all URLs. */
        public Builder addProxyRule(String proxyUrl) {
            proxyRules.add(new ProxyRule(proxyUrl, MATCH_ALL_SCHEMES));
            return this;
        }

        /** Sends loopback and localhost through the proxies too, instead of connecting directly. */
        public Builder removeImplicitRules() {
            bypassRules.add(REMOVE_IMPLICIT_RULES);
            return this;
        }

        public ProxyConfig build() {
            return new ProxyConfig(proxyRules, bypassRules);
        }
    }
}
