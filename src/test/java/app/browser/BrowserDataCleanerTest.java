/*
 * Robolectric tests for BrowserDataCleaner, with ServiceWorkerController shadowed so that security
 * setters on its web settings are recorded in seen. Before each test the static initialized flag
 * is reset and non-empty downloads and profile directories are created under the cache and data
 * dirs. One test checks that cookies are gone when the clear callback runs; the other walks
 * wiping, configuring and killing in the default and the private process.
 */
package app.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Process;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserDataCleanerTest.ShadowWorkers.class)
public class BrowserDataCleanerTest {
  /** Robolectric has no service worker provider: this one records the settings. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowWorkers {
    /**
     * Static and appended to in call order; the block setter adds no leading space, so the
     * expected text needs it called first.
     */
    static String seen = "";

    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return new ServiceWorkerWebSettings() {
            public void setCacheMode(int mode) {}
            public int getCacheMode() { return 0; }
            public void setAllowContentAccess(boolean on) { seen += " content " + on; }
            public boolean getAllowContentAccess() { return false; }
            public void setAllowFileAccess(boolean on) { seen += " file " + on; }
            public boolean getAllowFileAccess() { return false; }
            public void setBlockNetworkLoads(boolean on) { seen += "block " + on; }
            public boolean getBlockNetworkLoads() { return false; }
          };
        }
      };
    }
  }

  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  final File downloads = new File(activity.getCacheDir(), "browser_downloads");
  final File profile = new File(activity.getDataDir(), "app_webview_dorbedex_private");

  @Before
  public void fresh() {
    // Static state survives between tests, so it is reset to make each test start unconfigured.
    BrowserDataCleaner.initialized = false;
    new File(downloads, "a").mkdirs();
    new File(profile, "Default").mkdirs();
  }

  @Test
  public void clearsCookiesThenCallsBack() {
    CookieManager.getInstance().setCookie("https://a.example", "sid=1");
    boolean[] done = {false};
    // The callback stores whether any cookie remains at the moment it runs; idle lets posted work
    // finish first.
    BrowserDataCleaner.clearBrowserData(activity, () -> done[0] = !CookieManager.getInstance().hasCookies());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(done[0]);
  }

  @Test
  public void wipeOnlyInPrivateProcessBeforeConfigure() throws IOException {
    // Outside the private process wiping throws and killing does nothing, leaving both directories
    // intact.
    assertThrows(IOException.class, () -> BrowserDataCleaner.wipePrivateData(activity));
    BrowserDataCleaner.killPrivateProcess(activity);
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    assertTrue(downloads.exists() && profile.exists());
    // With the process named as the package plus ":private_browser", the cleaner treats it as the
    // private process.
    ShadowApplication.setProcessName(activity.getPackageName() + ":private_browser");
    File outside = Files.createTempDirectory("outside").toFile();
    // A symlink in the profile pointing outside it makes the wipe refuse with a message, and its
    // target survives.
    Files.createSymbolicLink(new File(profile, "link").toPath(), outside.toPath());
    assertEquals("Unexpected profile link",
        assertThrows(IOException.class, () -> BrowserDataCleaner.wipePrivateData(activity)).getMessage());
    assertTrue(outside.exists());
    new File(profile, "link").delete();
    BrowserDataCleaner.wipePrivateData(activity);
    assertFalse(downloads.exists() || profile.exists());
    profile.mkdirs();
    // Configured twice but seen holds one round of calls, so the repeat has no effect; network
    // loads are blocked and file and content access turned off.
    BrowserDataCleaner.configureWebViewSecurity();
    BrowserDataCleaner.configureWebViewSecurity();
    assertEquals("block true file false content false", ShadowWorkers.seen);
    // Once configured, wiping returns without error and leaves the recreated profile in place.
    BrowserDataCleaner.wipePrivateData(activity);
    assertTrue(profile.exists());
    BrowserDataCleaner.killPrivateProcess(activity);
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }
}
