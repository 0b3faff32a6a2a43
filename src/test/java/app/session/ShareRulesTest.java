/*
 * Checks the rules under incoming shares directly, without an activity. IntentTextExtractor pulls
 * text from call links and plain-text sends. SharePayloadBuilder collects content URIs, picks MIME
 * types and builds the payload. FileDownloader makes the size-checked copy. ShareOrderComparator
 * and ShareHandler.nextOrder set the order of shares. The Files provider makes up each URI's
 * display name and type from the URI's own last segment.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under incoming shares: text extraction, URI limits, MIME choice, the checked copy, order. */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {
    static final String HEX = ShareChannelTest.HEX;

    /** Serves "name|type" from the URI's last segment as metadata (empty = absent). */
    public static class Files extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Every row reports size 2, which matches the two bytes registered for each URI below.
            MatrixCursor c = new MatrixCursor(new String[]{"_display_name", "_size"});
            // For "|text", the name part is empty and is served as null, so the builder has to
            // fall back to a generated name.
            String name = u.getLastPathSegment().split("\\|")[0];
            c.addRow(new Object[]{name.isEmpty() ? null : name, 2});
            return c;
        }
        public String getType(Uri u) {
            // "|text" splits into "" and "text", so the type is "text". "notes" has no "|", so the
            // type is null.
            String[] parts = u.getLastPathSegment().split("\\|");
            return parts.length > 1 ? parts[1] : null;
        }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static String extract(Intent intent) {
        return IntentTextExtractor.instance.textOrNull(intent);
    }

    static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /**
     * Returns the IOException's message, or null if the block finishes. Other exceptions pass
     * through.
     */
    static String ioError(ThrowingRunnable r) {
        try {
            r.run();
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    interface ThrowingRunnable {
        void run() throws IOException;
    }

    @Test
    public void textComesFromCallLinksAndPlainTextSendsOnly() {
        // An explicit :443 is the https default and is accepted. The link is returned unchanged.
        String link = "https://chat.example:443/#call=" + HEX + "&key=" + HEX;
        assertEquals(link, extract(view(link)));
        // The fragment must hold exactly one "call" and one "key", both lowercase hex, and nothing
        // else. Uppercase, an extra field, a repeated "call" or a missing "call" each give null.
        for (String bad : new String[]{"call=" + HEX.toUpperCase() + "&key=" + HEX, "call=" + HEX + "&key=" + HEX + "&x=1",
                "call=" + HEX + "&call=" + HEX + "&key=" + HEX, "key=" + HEX}) {
            assertNull(bad, extract(view("https://chat.example/#" + bad)));
        }
        // The link must use https and the host chat.example on the default port, with no user
        // info, no path beyond "/" and no query.
        for (String bad : new String[]{"http://chat.example/", "https://evil.example/", "https://chat.example:8443/",
                "https://u@chat.example/", "https://chat.example/a", "https://chat.example/?q=1"}) {
            assertNull(bad, extract(view(bad + "#call=" + HEX + "&key=" + HEX)));
        }
        // Plain text is trimmed. Blank text, text over 32768 characters and any type other than
        // text/plain give null.
        assertEquals("hi", extract(ShareChannelTest.text("  hi\n")));
        assertNull(extract(ShareChannelTest.text(" ")));
        assertNull(extract(ShareChannelTest.text("x".repeat(32769))));
        assertNull(extract(ShareChannelTest.text("hi").setType("text/html")));
        Intent clip = new Intent(Intent.ACTION_SEND).setType("text/plain");
        clip.setClipData(ClipData.newPlainText(null, "from clip"));
        // With no EXTRA_TEXT, the text is taken from the ClipData.
        assertEquals("from clip", extract(clip));
    }

    @Test
    public void urisAreContentOnlyDistinctAndAtMostFour() throws IOException {
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            uris.add(Uri.parse("content://files.example/" + i));
        }
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Five distinct content URIs exceed the limit of four.
        assertEquals("share_too_many", ioError(() -> SharePayloadBuilder.instance.collectUris(multiple)));
        uris.set(4, uris.get(0));
        multiple.setClipData(ClipData.newRawUri(null, uris.get(3)));
        // The stream extras (0, 1, 2, 3, 0) and the clip URI 3 are merged, repeats are dropped and
        // first-seen order is kept, giving four URIs.
        assertEquals(uris.subList(0, 4), SharePayloadBuilder.instance.collectUris(multiple));
        ClipData five = ClipData.newRawUri(null, uris.get(0));
        for (int i = 0; i < 4; i++) {
            five.addItem(new ClipData.Item(uris.get(0)));
        }
        multiple.setClipData(five);
        // A clip with five items is refused even though every item repeats a URI already present.
        assertEquals("share_too_many", ioError(() -> SharePayloadBuilder.instance.collectUris(multiple)));
        Intent file = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///data/x"));
        // Only content URIs are allowed; a file URI gives share_invalid_uri.
        assertEquals("share_invalid_uri", ioError(() -> SharePayloadBuilder.instance.collectUris(file)));
    }

    @Test
    public void mimeTypeFromProviderThenExtensionThenIntentElseOctetStream() throws IOException {
        Robolectric.setupContentProvider(Files.class, "files.example");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ArrayList<Uri> uris = new ArrayList<>();
        for (String meta : new String[]{"a/b.txt|image/png", "Photo.JPG|*/*", "|text"}) {
            Uri uri = Uri.parse("content://files.example/" + Uri.encode(meta));
            uris.add(uri);
            shadowOf(resolver).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2}));
        }
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        List<Map<String, Object>> files = (List<Map<String, Object>>) SharePayloadBuilder.buildPayloadWithDefaults(
                SharePayloadBuilder.instance, resolver, intent, dir, null, 8, null).get("attachments");
        List<Object> got = new ArrayList<>();
        files.forEach(f -> got.addAll(Arrays.asList(f.get("name"), f.get("mimeType"), new File((String) f.get("path")).getName())));
        assertEquals(Arrays.asList("a_b.txt", "image/png", "0.bin", "Photo.JPG", "image/jpeg", "1.bin",
                "shared-3", "application/octet-stream", "2.bin"), got);
        Uri other = Uri.parse("content://files.example/notes");
        shadowOf(resolver).registerInputStream(other, new ByteArrayInputStream(new byte[]{1, 2}));
        // "notes" has no provider type and no extension, so the intent's audio/ogg is used.
        Intent typed = new Intent(Intent.ACTION_SEND).setType("audio/ogg").putExtra(Intent.EXTRA_STREAM, other);
        Map<String, Object> file = ((List<Map<String, Object>>) SharePayloadBuilder.buildPayloadWithDefaults(
                SharePayloadBuilder.instance, resolver, typed, dir, null, 8, null).get("attachments")).get(0);
        assertEquals("audio/ogg", file.get("mimeType"));
        Intent big = ShareChannelTest.text("x".repeat(32769)).putExtra(Intent.EXTRA_STREAM, other);
        // Text over 32768 characters fails the whole payload with share_text_too_large, even
        // though an attachment is present.
        assertEquals("share_text_too_large", ioError(() -> SharePayloadBuilder.instance.buildPayload(resolver, big, dir, () -> 0L)));
    }

    @Test
    public void copyChecksDeclaredSizeAndKeepsOneMebibyteFree() throws IOException {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "0.bin");
        // 2^40 bytes of free space, so space never limits these copies.
        long plenty = 1L << 40;
        // Returns the number of bytes copied. No ".part" file is left behind after the copy
        // finishes.
        assertEquals(3L, FileDownloader.INSTANCE.downloadTo(in(3), target, 3L, () -> plenty));
        assertEquals(3L, target.length());
        assertFalse(new File(target.getPath() + ".part").exists());
        // 3 bytes against a declared 2 or 4, an empty stream with no declared size, and a failing
        // read all give share_incomplete.
        assertEquals("share_incomplete", ioError(() -> FileDownloader.INSTANCE.downloadTo(in(3), target, 2L, () -> plenty)));
        assertEquals("share_incomplete", ioError(() -> FileDownloader.INSTANCE.downloadTo(in(3), target, 4L, () -> plenty)));
        assertEquals("share_incomplete", ioError(() -> FileDownloader.INSTANCE.downloadTo(in(0), target, null, () -> plenty)));
        InputStream broken = new InputStream() {
            public int read() throws IOException {
                throw new IOException("gone");
            }
        };
        assertEquals("share_incomplete", ioError(() -> FileDownloader.INSTANCE.downloadTo(broken, target, null, () -> plenty)));
        // 1 MiB must stay free. 1048576 + 3 bytes = 1048579, so 1048578 is refused and 1048579 is
        // accepted. This holds even with no declared size.
        assertEquals("insufficient_storage", ioError(() -> FileDownloader.INSTANCE.downloadTo(in(3), target, 3L, () -> 1048578L)));
        assertEquals("insufficient_storage", ioError(() -> FileDownloader.INSTANCE.downloadTo(in(3), target, null, () -> 1048578L)));
        assertEquals(3L, FileDownloader.INSTANCE.downloadTo(in(3), target, null, () -> 1048579L));
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    static InputStream in(int n) {
        return new ByteArrayInputStream(new byte[n]);
    }

    @Test
    public void sharesSortByOrderWithUnorderedLast() {
        List<Map<String, Object>> shares = new ArrayList<>(Arrays.asList(
                Map.of("id", "a"), Map.of("id", "b", "order", 5_000_000_000L), Map.of("id", "c", "order", 7), Map.of("id", "d")));
        shares.sort(new ShareOrderComparator());
        assertEquals(Arrays.asList("c", "b", "a", "d"), ShareChannelTest.col(shares, "id"));
        long ahead = System.currentTimeMillis() + 60_000;
        // An order already ahead of the clock increases by exactly 1. An order of 0 moves up to at
        // least about the current time.
        assertEquals(ahead + 1, ShareHandler.nextOrder(ahead));
        assertFalse(ShareHandler.nextOrder(0) < System.currentTimeMillis() - 1000);
    }
}
