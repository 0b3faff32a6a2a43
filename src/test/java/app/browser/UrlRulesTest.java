/*
 * Checks how typed browser input becomes a URL or a search, which URLs count as secure or
 * tracker-free, how proxy strings are normalized and rejected, theme choice, and a one-slot
 * runnable holder. Most cases call the static helpers directly. The last test also drives
 * ProxyOverride against the real ProxyController and holds back its completion callback in a
 * list-backed executor.
 */
package app.browser;

import static org.junit.Assert.*;

import androidx.webkit.ProxyController;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlRulesTest {
  /**
   * Always passes true; the cases show true sends searches to DuckDuckGo and false sends them to
   * Startpage.
   */
  static String go(String input) {
    return UrlUtils.resolveInput(input, true);
  }

  static void refused(String input) {
    // The input doubles as the assertion message, so a failure names the string that was wrongly
    // accepted.
    assertThrows(input, IllegalArgumentException.class, () -> go(input));
  }

  static void badProxy(String proxy) {
    assertThrows(proxy, IllegalArgumentException.class, () -> ProxyUrls.normalize(proxy));
  }

  @Test
  public void urlRulesThemeAndSlot() {
    assertEquals("https://a.example/x", go("https://a.example/x"));
    // Plain http is upgraded, so the result is https for both forms.
    assertEquals("https://a.example/x", go("http://a.example/x"));
    // Surrounding spaces are trimmed and a bare host gets an https scheme.
    assertEquals("https://a.example/p", go(" a.example/p "));
    // Text with a space is searched, not opened, and the space is encoded as '+'.
    assertEquals("https://duckduckgo.com/?q=a+b", go("a b"));
    assertEquals("https://www.startpage.com/sp/search?query=cats", UrlUtils.resolveInput("cats", false));
    refused("ftp://a.example/");
    assertTrue(UrlUtils.isSecureUrl("https://a.example/"));
    assertTrue(TrackerBlocklist.isAllowed("https://a.example/"));
    assertFalse(TrackerBlocklist.isAllowed("https://x.doubleclick.net/"));
    // Scheme and host are lowercased and the outer spaces trimmed; the port is kept.
    assertEquals("socks://h.example:1080", ProxyUrls.normalize(" SOCKS://H.example:1080 "));
    assertTrue(ProxyUrls.isUnset("", false));
    // Empty counts as unset only when the flag is false, and a real proxy string is never unset.
    assertFalse(ProxyUrls.isUnset("", true) || ProxyUrls.isUnset("http://h:1", false));
    // A null first value falls back to the second, an explicit "light" beats the flag, and for an
    // unrecognised value the flag decides.
    assertTrue(ThemeUtils.isDarkTheme(null, "dark", false));
    assertFalse(ThemeUtils.isDarkTheme("light", "dark", true));
    assertTrue(ThemeUtils.isDarkTheme("other", "other", true));
    PendingRunnable slot = new PendingRunnable();
    Runnable r = () -> {};
    // The slot holds one runnable; a second offer is refused while the first is pending, and take
    // returns the same instance.
    assertTrue(slot.offer(r));
    assertFalse(slot.offer(() -> {}));
    assertSame(r, slot.take());
  }

  @Test
  public void urlValidationBranches() {
    refused("   ");
    // Refused although it trims to a short host, so over-long raw input is rejected.
    refused(" ".repeat(8190) + "a.b");
    refused("javascript:alert(1)");
    refused("https:///path");
    refused("https://user@a.example/");
    // A trailing '%' makes the input a search, and the '%' is encoded as %25.
    assertEquals("https://duckduckgo.com/?q=a.b%25", go("a.b%"));
    // A single label with no dot is searched rather than opened.
    assertEquals("https://duckduckgo.com/?q=localhost", go("localhost"));
    assertTrue(UrlUtils.isSecureUrl("about:blank"));
    assertFalse(UrlUtils.isSecureUrl("http://a.example/") || UrlUtils.isSecureUrl("https://u@a.example/")
        || UrlUtils.isSecureUrl(null) || UrlUtils.isSecureUrl("https://a b"));
    // Blocking matches whole domain suffixes: x.doubleclick.net is blocked, notdoubleclick.net is
    // not.
    assertTrue(TrackerBlocklist.isAllowed("about:blank") && TrackerBlocklist.isAllowed("https://notdoubleclick.net/"));
    // Host matching ignores case, and http, user info and malformed URLs are never allowed.
    assertFalse(TrackerBlocklist.isAllowed("https://HOTJAR.com/") || TrackerBlocklist.isAllowed("http://a.example/")
        || TrackerBlocklist.isAllowed("https://u@a.example/") || TrackerBlocklist.isAllowed("https://a b"));
  }

  @Test
  public void proxyValidationAndOverride() {
    assertEquals("", ProxyUrls.normalize("  "));
    // 65535 is the highest port accepted; 0 and 65536 appear among the failures below.
    assertEquals("http://h:65535", ProxyUrls.normalize("http://h:65535"));
    // Rejected, in order: null, an over-long string, a non-proxy scheme, a missing scheme,
    // credentials, a path, a query, a fragment, a missing port, ports out of range, and a space in
    // the host.
    for (String bad : new String[] {null, "http://h:1" + "0".repeat(2040), "ftp://h:1", "h:1", "http://u:p@h:1",
        "http://h:1/", "http://h:1?q", "http://h:1#f", "http://h", "http://h:0", "http://h:65536", "http://h :1"}) {
      badProxy(bad);
    }
    // Tasks are queued instead of run, so the test decides when the completion callback fires.
    List<Runnable> executor = new ArrayList<>();
    boolean[] ready = {false};
    // A blank proxy clears the override and runs the callback at once, without the executor.
    ProxyOverride.apply(" ", executor::add, () -> ready[0] = true);
    assertTrue(ready[0]);
    assertNull(ProxyController.getInstance().getProxyOverride());
    assertThrows(IllegalArgumentException.class, () -> ProxyOverride.apply("ftp://p:1", executor::add, () -> {}));
    ready[0] = false;
    // A valid proxy is installed in normalized form, but its callback waits on the executor.
    ProxyOverride.apply("HTTP://P.example:8080", executor::add, () -> ready[0] = true);
    assertFalse(ready[0]);
    assertEquals("http://p.example:8080", ProxyController.getInstance().getProxyOverride().getProxyRules().get(0).getUrl());
    executor.get(0).run();
    assertTrue(ready[0]);
  }
}
