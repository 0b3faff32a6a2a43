/*
 * Turns address-bar text into an HTTPS URL or a search URL. Text with a scheme must be http or
 * https, with a host and no user-info, and http is upgraded by replacing the scheme prefix.
 * Scheme-less text with a dot and no spaces is tried as an https address; anything else becomes a
 * DuckDuckGo or Startpage query. isSecureUrl applies the same host and user-info rules to an
 * existing URL and also accepts about:blank.
 */
package app.browser;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public abstract class UrlUtils {
    public static boolean isSecureUrl(String url) {
        if ("about:blank".equals(url)) {
            return true;
        }
        try {
            URI uri = URI.create(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null;
        } catch (RuntimeException error) {
            return false;
        }
    }

    public static String resolveInput(String input, boolean duckDuckGoSearch) {
        if (input == null || input.trim().isEmpty() || input.length() > 8192) {
            throw new IllegalArgumentException("Enter a URL or search query");
        }
        String value = input.trim();
        // "host:port" text such as "example.com:8080" matches this pattern with "example.com" as
        // the scheme, so it is rejected as non-HTTPS rather than opened.
        if (value.matches("(?i)^[a-z][a-z0-9+.-]*:.*")) {
            URI uri = URI.create(value);
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("https") && !scheme.equals("http")) {
                throw new IllegalArgumentException("Only HTTPS websites are supported");
            }
            if (uri.getHost() == null || uri.getRawUserInfo() != null) {
                throw new IllegalArgumentException("Invalid website address");
            }
            return scheme.equals("http") ? "https" + value.substring(4) : value;
        }
        // Text with a space, such as "a b.com", skips this branch and becomes a search.
        if (!value.contains(" ") && value.contains(".")) {
            try {
                URI uri = URI.create("https://" + value);
                if (uri.getHost() != null && uri.getRawUserInfo() == null) {
                    return uri.toString();
                }
            } catch (IllegalArgumentException ignored) {
                // Treat malformed domain-like text as a search query below.
            }
        }
        try {
            String prefix = duckDuckGoSearch
                    ? "https://duckduckgo.com/?q="
                    : "https://www.startpage.com/sp/search?query=";
            return prefix + URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException error) {
            throw new AssertionError(error);
        }
    }
}
