/*
 * Decides whether a URL may load: about:blank passes, and anything else must be HTTPS, have a host
 * and carry no user info, and must not match a listed tracker host.
 */
package app.browser;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

public abstract class TrackerBlocklist {

  public static final Set<String> blockedHosts = kotlin.collections.SetsKt.setOf(new String[] {
      "doubleclick.net",
      "google-analytics.com",
      "googletagmanager.com",
      "facebook.net",
      "connect.facebook.com",
      "mc.yandex.ru",
      "metrika.yandex.ru",
      "app-measurement.com",
      "hotjar.com",
      "clarity.ms",
      "scorecardresearch.com"});

  public static boolean isAllowed(String rawUrl) {
    if ("about:blank".equals(rawUrl)) return true;
    try {
      URI uri = new URI(rawUrl);
      if (!"https".equalsIgnoreCase(uri.getScheme())
          || uri.getHost() == null
          || uri.getRawUserInfo() != null) {
        return false;
      }
      String host = uri.getHost().toLowerCase(Locale.ROOT);
      for (String blocked : blockedHosts) {
        // A host matches a listed domain exactly or as a subdomain, so ads.doubleclick.net is
        // blocked but notdoubleclick.net is not.
        if (host.equals(blocked) || host.endsWith("." + blocked)) return false;
      }
      return true;
    } catch (Exception ignored) {
      // URLs that cannot be parsed are refused.
      return false;
    }
  }
}
