/*
 * Manages WebView data for the private browser process. configureWebViewSecurity runs once per
 * process, tracked by initialized: it sets the WebView data-directory suffix and restricts
 * service-worker loads. wipePrivateData deletes the on-disk profile and download cache, but only
 * in the ":private_browser" process and only before that configuration has happened.
 * clearBrowserData clears cache, history, form data, web storage and cookies through WebView APIs
 * and reports completion through a callback.
 */
package app.browser;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

public abstract class BrowserDataCleaner {
    public static boolean initialized;

    public static void clearBrowserData(Context context, Runnable done) {
        // A throwaway WebView is created only because clearCache, clearHistory and clearFormData
        // are instance methods; it is destroyed right after.
        WebView webView = new WebView(context);
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.destroy();

        WebStorage.getInstance().deleteAllData();
        // done runs asynchronously from the cookie-removal callback, after the removal has been
        // flushed to storage.
        CookieManager.getInstance().removeAllCookies(removed -> {
            CookieManager.getInstance().flush();
            done.run();
        });
    }

    public static synchronized void configureWebViewSecurity() {
        if (initialized) {
            return;
        }
        // Android requires the suffix to be set before the first WebView in the process is
        // created, and only once; the initialized guard ensures a single call.
        WebView.setDataDirectorySuffix("dorbedex_private");
        WebView.setWebContentsDebuggingEnabled(false);
        ServiceWorkerWebSettings workerSettings =
                ServiceWorkerController.getInstance().getServiceWorkerWebSettings();
        // Service workers may not load from the network, files or content providers.
        workerSettings.setBlockNetworkLoads(true);
        workerSettings.setAllowFileAccess(false);
        workerSettings.setAllowContentAccess(false);
        initialized = true;
    }

    // Wipes leftover downloads and the WebView profile unless WebView was already configured in this process.
    public static synchronized void wipePrivateData(Context context) throws IOException {
        if (!Application.getProcessName().equals(context.getPackageName() + ":private_browser")) {
            throw new IOException("Browser must run in its own process");
        }
        if (initialized) {
            return;
        }
        // The download cache is deleted first; any IOException aborts, leaving the profile
        // directory in place.
        deleteRecursively(new File(context.getCacheDir(), "browser_downloads"));
        deleteRecursively(new File(context.getDataDir(), "app_webview_dorbedex_private"));
    }

    public static void killPrivateProcess(Context context) {
        if (Application.getProcessName().equals(context.getPackageName() + ":private_browser")) {
            // The process kills itself, so when the name matches this call does not return to the
            // caller.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    // Refuses to follow entries that resolve outside the directory being deleted.
    public static void deleteRecursively(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null when the directory cannot be read, which is reported rather
            // than treated as empty.
            if (children == null) {
                throw new IOException("Cannot inspect browser profile");
            }
            for (File child : children) {
                // The appended separator stops a sibling with a longer name from passing, e.g.
                // "/d/profile2/x" does not start with "/d/profile/".
                if (!child.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                    throw new IOException("Unexpected profile link");
                }
                deleteRecursively(child);
            }
        }
        // Directories are deleted last, once all their children are gone.
        if (!file.delete()) {
            throw new IOException("Cannot clear browser profile");
        }
    }
}
