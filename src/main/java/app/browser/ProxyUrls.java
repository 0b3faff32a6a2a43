package app.browser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public abstract class ProxyUrls {

  /** True when the proxy is empty and the flag is not set. */
  public static boolean isUnset(String proxy, boolean explicitUpdate) {
    // proxy must not be null.
    return proxy.isEmpty() && !explicitUpdate;
  }

  /**
   * Validates a proxy URL and returns it as scheme://host:port, or an empty string when none is
   * given. URLs with credentials, a path, a query or a fragment are rejected.
   */
  public static String normalize(String value) {
    if (value == null) throw new IllegalArgumentException("Missing proxy");
    String trimmed = value.trim();
    // Blank input means no proxy and yields "" instead of an error.
    if (trimmed.isEmpty()) return "";
    // The length limit applies after trimming.
    if (trimmed.length() > 2048) throw new IllegalArgumentException("Proxy too long");
    try {
      URI uri = new URI(trimmed);
      // The scheme is matched case-insensitively and returned in lower case.
      String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
      if (!scheme.equals("http") && !scheme.equals("https") && !scheme.equals("socks")) {
        throw new IllegalArgumentException("Unsupported proxy scheme");
      }
      if (uri.getHost() == null
          || uri.getRawUserInfo() != null
          || uri.getRawQuery() != null
          || uri.getRawFragment() != null
          || (uri.getRawPath() != null && !uri.getRawPath().isEmpty())
          || uri.getPort() < 1
          || uri.getPort() > 65535) {
        throw new IllegalArgumentException("Expected scheme://host:port without credentials");
      }
      return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + ":" + uri.getPort();
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Invalid proxy", e);
    }
  }
}
