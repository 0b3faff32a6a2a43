/*
 * Tests FileDownloader and BrowserDownloader. FileDownloader gets a connection factory that builds
 * connections scripted by routes, recording every connection and proxy it asks for in opened and
 * proxies. Those tests cover redirects, cookies, proxy parsing, URL rules, size limits and
 * cancellation; the BrowserDownloader tests run a real loopback HTTPS server for the confirm,
 * fetch, pick and save flow, and check refusals shown as toasts.
 */
package app.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.net.ssl.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  /**
   * 2L << 30 is 2,147,483,648 bytes, the 2 GiB limit; tests use it and one byte more.
   */
  static final long GIB2 = 2L << 30;

  /** Routes map a URL to "code location" or "200 body". */
  static class Conn extends HttpURLConnection {
    final String[] reply;
    long length;
    InputStream body;

    Conn(URL url, String route) {
      super(url);
      // Limit 2 keeps everything after the first space together: "302 /g" gives code 302 and
      // location /g, while "404 " gives an empty second part.
      reply = route.split(" ", 2);
      byte[] bytes = reply[1].getBytes();
      length = bytes.length;
      body = new ByteArrayInputStream(bytes);
    }

    public int getResponseCode() { return Integer.parseInt(reply[0]); }
    /**
     * Any header name returns the second part, which serves as Location; an empty part returns
     * null, which is how "302 " scripts a missing location.
     */
    public String getHeaderField(String name) { return reply[1].isEmpty() ? null : reply[1]; }
    public long getContentLengthLong() { return length; }
    public InputStream getInputStream() { return body; }
    public void disconnect() {}
    public boolean usingProxy() { return false; }
    public void connect() {}
  }

  final Map<String, String> routes = new HashMap<>();
  final List<Conn> opened = new ArrayList<>();
  final List<Proxy> proxies = new ArrayList<>();
  final FileDownloader downloader = new FileDownloader((url, proxy) -> {
    Conn c = new Conn(url, routes.get(url.toString()));
    // A "length" entry overrides the declared length of 200 responses only, so a test can claim a
    // size that differs from the body.
    if (c.reply[0].equals("200") && routes.containsKey("length")) c.length = Long.parseLong(routes.get("length"));
    // This body never reaches end of stream, since every read claims to fill the whole request, so
    // only a size limit or cancel ends it.
    if (c.reply[1].equals("endless")) c.body = new InputStream() {
      public int read() { return 0; }
      public int read(byte[] b, int o, int n) { return n; }
    };
    opened.add(c);
    proxies.add(proxy);
    return c;
  });

  String fetch(String url, String proxy) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    downloader.download(url, "UA", "sid=1", proxy, out, (done, total) -> {});
    return out.toString();
  }

  String failure(String url, String proxy) {
    return assertThrows(IOException.class, () -> downloader.download(url, "UA", "sid=1", proxy,
        OutputStream.nullOutputStream(), (done, total) -> {})).getMessage();
  }

  @Test
  public void fileDownloaderFollowsRedirectToFile() throws Exception {
    routes.put("https://a.example/f", "302 /g");
    routes.put("https://a.example/g", "200 hello");
    // The relative location /g resolves against the first URL's host, and the second connection
    // still carries the cookie and the parsed proxy address.
    assertEquals("hello", fetch("https://a.example/f", "http://127.0.0.1:8080"));
    assertEquals("sid=1", opened.get(1).getRequestProperty("Cookie"));
    assertEquals(new InetSocketAddress("127.0.0.1", 8080), proxies.get(1).address());
    // Surrounding spaces and capitals in the proxy string are tolerated; the host is lowercased
    // and left unresolved.
    assertEquals("hello", fetch("https://a.example/g", " HTTP://Proxy.example:3128 "));
    assertEquals(InetSocketAddress.createUnresolved("proxy.example", 3128).toString(), proxies.get(2).address().toString());
  }

  @Test
  public void redirectAndCookieRules() throws Exception {
    routes.put("https://a.example/f", "301 https://b.example/g");
    routes.put("https://b.example/g", "307 https://a.example/h");
    routes.put("https://a.example/h", "200 x");
    routes.put("https://a.example/loop", "302 /loop");
    routes.put("https://a.example/http", "302 http://a.example/h");
    routes.put("https://a.example/none", "302 ");
    routes.put("https://a.example/404", "404 ");
    assertEquals("x", fetch("https://a.example/f", ""));
    assertEquals("sid=1", opened.get(0).getRequestProperty("Cookie"));
    // Once a redirect leaves the original host the cookie is dropped for the rest of the chain,
    // even back on that host.
    assertNull(opened.get(1).getRequestProperty("Cookie"));
    assertNull(opened.get(2).getRequestProperty("Cookie"));
    opened.clear();
    assertEquals("Too many redirects", failure("https://a.example/loop", ""));
    // Six connections, the first request plus five followed redirects, are opened before the loop
    // is refused.
    assertEquals(6, opened.size());
    // A redirect from HTTPS to plain HTTP is blocked just like starting from an HTTP URL.
    assertEquals("Blocked download URL", failure("https://a.example/http", ""));
    assertEquals("Blocked download URL", failure("http://a.example/h", ""));
    assertEquals("Missing redirect location", failure("https://a.example/none", ""));
    assertEquals("HTTP 404", failure("https://a.example/404", ""));
    assertEquals("Unsupported download proxy", failure("https://a.example/h", "https://127.0.0.1:1"));
  }

  @Test
  public void sizeLimitsAndCancel() {
    routes.put("https://a.example/big", "200 endless");
    routes.put("length", "-1");
    // An unknown length (-1) with an endless body fails with the same message as a declared GIB2 +
    // 1.
    assertEquals("File exceeds 2 GiB", failure("https://a.example/big", ""));
    routes.put("length", String.valueOf(GIB2 + 1));
    assertEquals("File exceeds 2 GiB", failure("https://a.example/big", ""));
    routes.put("https://a.example/short", "200 abc");
    routes.put("length", "4");
    // Declaring 4 bytes while the body "abc" has 3 makes the download fail as incomplete.
    assertEquals("Incomplete download", failure("https://a.example/short", ""));
    routes.remove("length");
    assertThrows(IOException.class, () -> downloader.download("https://a.example/big", null, null, "",
        OutputStream.nullOutputStream(), (done, total) -> downloader.cancel()));
    // The cancel stays in effect: a later download that would otherwise succeed fails as
    // cancelled.
    assertEquals("Download cancelled", failure("https://a.example/short", ""));
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 1000 times at 10 ms, about 10 seconds, running main-looper tasks each round so
    // background work that posts back can finish.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void browserDownloaderConfirmsFetchesAndSaves() throws Exception {
    File store = File.createTempFile("tls", ".p12");
    store.delete();
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-keystore", store.getPath(),
        "-storepass", "secret").inheritIO().start().waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    char[] pw = "secret".toCharArray();
    keys.load(new FileInputStream(store), pw);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, pw);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // Trust comes from the same keystore, so clients accept this server; the default factory set
    // below applies to every HttpsURLConnection in the JVM.
    tmf.init(keys);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    List<String> cookies = new ArrayList<>();
    server.createContext("/", exchange -> {
      cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
      exchange.sendResponseHeaders(200, 5);
      exchange.getResponseBody().write("hello".getBytes());
      exchange.close();
    });
    server.start();
    try {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      BrowserDownloader d = new BrowserDownloader(activity);
      String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/report.pdf";
      CookieManager.getInstance().setCookie(url, "sid=1");
      d.onDownloadRequested(url, "UA", null, "application/pdf", 5, "");
      AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(confirm.isShowing());
      // Confirming starts the download in the background, so the test polls for the picker
      // activity.
      confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      ShadowActivity shadow = shadowOf(activity);
      await(() -> shadow.peekNextStartedActivityForResult() != null);
      ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
      // By the time the picker opens, pendingFile lies in browser_downloads under the cache dir
      // and the server has seen one request with the cookie.
      File cached = d.pendingFile;
      assertEquals(new File(activity.getCacheDir(), "browser_downloads"), cached.getParentFile());
      assertEquals(Arrays.asList("sid=1"), cookies);
      Uri chosen = Uri.parse("content://docs/report.pdf");
      ByteArrayOutputStream saved = new ByteArrayOutputStream();
      shadowOf(activity.getContentResolver()).registerOutputStream(chosen, saved);
      d.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(chosen));
      await(() -> !d.isSaving());
      assertEquals("hello", saved.toString());
      // After saving, the cached copy is deleted and a toast starting with the success text is
      // shown.
      assertFalse(cached.exists());
      toast("Файл сохранён");
    } finally {
      server.stop(0);
    }
  }

  static void toast(String start) {
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith(start));
  }

  static void ask(BrowserDownloader d, String url, long length, String proxy) {
    d.onDownloadRequested(url, "UA", null, "application/pdf", length, proxy);
  }

  @Test
  public void browserDownloaderRefusals() {
    BrowserDownloader d = new BrowserDownloader(Robolectric.buildActivity(Activity.class).setup().get());
    // Plain HTTP, a SOCKS proxy and a size above GIB2 are each refused with a toast and no confirm
    // dialog.
    ask(d, "http://a.example/f.pdf", 5, "");
    toast("Можно");
    ask(d, "https://a.example/f.pdf", 5, "socks://127.0.0.1:1");
    toast("Скачивание");
    ask(d, "https://a.example/f.pdf", GIB2 + 1, "");
    toast("Файл больше");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // Exactly GIB2 passes the size check; while that request is outstanding, another one gets a
    // toast instead.
    ask(d, "https://a.example/f.pdf", GIB2, "");
    ask(d, "https://a.example/g.pdf", 5, "");
    toast("Дождитесь");
  }
}
