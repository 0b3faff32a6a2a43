/*
 * Streams an HTTP file into a caller-supplied OutputStream, optionally through an HTTP proxy. It
 * follows up to five redirects by hand, so each hop is checked by validateDownloadUrl, and it
 * stops sending cookies once a hop leaves the current origin. Connections come from an injected
 * ConnectionFactory; the no-argument constructor opens them with URL.openConnection. cancel may be
 * called from another thread: it sets a volatile flag checked between steps and disconnects the
 * active connection. The body is capped at 2 GiB, by both Content-Length and counted bytes, and a
 * body shorter or longer than Content-Length is rejected.
 */
package app.browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;

public final class FileDownloader {
    public interface ProgressListener {
        void onProgress(long downloadedBytes, long totalBytes);
    }

    public interface ConnectionFactory {
        HttpURLConnection open(URL url, Proxy proxy) throws IOException;
    }

    private static final int MAX_REDIRECTS = 5;
    /**
     * 2 * 1024^3 = 2,147,483,648 bytes.
     */
    private static final long MAX_DOWNLOAD_BYTES = 2L * 1024L * 1024L * 1024L;

    public final ConnectionFactory connectionFactory;
    /**
     * Volatile so that cancel, running on another thread, sees whichever connection is currently
     * open.
     */
    public volatile HttpURLConnection activeConnection;
    public volatile boolean cancelled;

    public FileDownloader() {
        this((url, proxy) -> (HttpURLConnection) (proxy == null
                ? url.openConnection()
                : url.openConnection(proxy)));
    }

    public FileDownloader(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public static String sanitizeFileName(String value) {
        // Control, format and path or reserved characters become underscores, e.g. "a/b:c.txt"
        // becomes "a_b_c.txt"; leading dots are then stripped, so "..hidden" becomes "hidden".
        String name = value.replaceAll("[\\p{Cntrl}\\p{Cf}\\\\/:*?\"<>|]", "_").trim();
        while (name.startsWith(".")) {
            name = name.substring(1);
        }
        if (name.isEmpty()) {
            return "download";
        }
        // The extension is kept when its dot is not the first character and it is at most 16
        // characters including the dot; e.g. a 200-character name ending ".pdf" becomes its first
        // 116 characters plus ".pdf", 120 in total.
        if (name.length() > 120) {
            int dot = name.lastIndexOf('.');
            String extension = dot > 0 && name.length() - dot <= 16 ? name.substring(dot) : "";
            name = name.substring(0, 120 - extension.length()) + extension;
        }
        return name;
    }

    public static boolean isSameOrigin(URL first, URL second) {
        return first.getProtocol().equalsIgnoreCase(second.getProtocol())
                && first.getHost().equalsIgnoreCase(second.getHost())
                && (first.getPort() < 0 ? first.getDefaultPort() : first.getPort())
                == (second.getPort() < 0 ? second.getDefaultPort() : second.getPort());
    }

    public static boolean isValidProxy(String value) {
        String proxy = ProxyUrls.normalize(value);
        return proxy.isEmpty() || proxy.startsWith("http://");
    }

    public static URL validateDownloadUrl(String value) throws IOException {
        // An unparseable URL fails in new URL with MalformedURLException, which is also an
        // IOException.
        if (!TrackerBlocklist.isAllowed(value) || "about:blank".equals(value)) {
            throw new IOException("Blocked download URL");
        }
        return new URL(value);
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection connection = activeConnection;
        // Disconnecting aborts a blocked connect or read on the download thread, which then ends
        // with an IOException.
        if (connection != null) {
            connection.disconnect();
        }
    }

    public final void throwIfCancelled() throws IOException {
        if (cancelled) {
            throw new IOException("Download cancelled");
        }
    }

    public void download(
            String url,
            String userAgent,
            String cookies,
            String proxy,
            OutputStream output,
            ProgressListener progressListener) throws IOException {
        if (!isValidProxy(proxy)) {
            throw new IOException("Unsupported download proxy");
        }
        URL currentUrl = validateDownloadUrl(url);
        Proxy javaProxy = null;
        String proxyUrl = ProxyUrls.normalize(proxy);
        if (!proxyUrl.isEmpty()) {
            // The proxy URL needs an explicit port: URI.getPort returns -1 otherwise, and
            // InetSocketAddress rejects -1 with IllegalArgumentException.
            URI proxyUri = URI.create(proxyUrl);
            javaProxy = new Proxy(
                    Proxy.Type.HTTP,
                    new InetSocketAddress(proxyUri.getHost(), proxyUri.getPort()));
        }

        // Cookies are only sent while every redirect stays on the same origin.
        boolean sendCookie = true;
        // Allows six requests, the first plus five redirects; a sixth redirect leaves the loop and
        // fails as too many redirects.
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            throwIfCancelled();
            HttpURLConnection connection = connectionFactory.open(currentUrl, javaProxy);
            // Published before configuration so that a cancel during getResponseCode can
            // disconnect it.
            activeConnection = connection;
            try {
                throwIfCancelled();
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(30_000);
                // Redirects are handled by hand so each target passes validateDownloadUrl and the
                // cookie rule.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                // Identity encoding keeps the byte count comparable with Content-Length in the
                // completeness check.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (userAgent != null) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                if (sendCookie && cookies != null && !cookies.isEmpty()) {
                    connection.setRequestProperty("Cookie", cookies);
                }
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307
                        || code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("Missing redirect location");
                    }
                    URL redirected = validateDownloadUrl(new URL(currentUrl, location).toString());
                    // The AND makes the drop sticky: once a hop changes origin, cookies stay off
                    // even if a later hop returns to the first site.
                    sendCookie &= isSameOrigin(currentUrl, redirected);
                    currentUrl = redirected;
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                // -1 when the length is unknown; then only the running cap applies, the
                // completeness check is skipped and listeners receive -1 as total.
                long total = connection.getContentLengthLong();
                if (total > MAX_DOWNLOAD_BYTES) {
                    throw new IOException("File exceeds 2 GiB");
                }
                long downloaded = 0;
                byte[] buffer = new byte[64 * 1024];
                try (InputStream input = connection.getInputStream()) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        throwIfCancelled();
                        downloaded += read;
                        if (downloaded > MAX_DOWNLOAD_BYTES) {
                            throw new IOException("File exceeds 2 GiB");
                        }
                        output.write(buffer, 0, read);
                        progressListener.onProgress(downloaded, total);
                    }
                }
                // Checked again after the stream closes, so a cancel during the last read is not
                // reported as a finished download.
                throwIfCancelled();
                if (total >= 0 && total != downloaded) {
                    throw new IOException("Incomplete download");
                }
                output.flush();
                return;
            } finally {
                // Runs on every path, including the redirect continue, so each hop's connection is
                // closed before the next is opened.
                connection.disconnect();
                activeConnection = null;
            }
        }
        throw new IOException("Too many redirects");
    }
}
