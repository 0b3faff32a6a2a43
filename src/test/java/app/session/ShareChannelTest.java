/*
 * Runs MainActivity, launched with a plain-text share, and calls its shared_text channel. Each new
 * intent adds a pending share and sends a "changed" message on the channel. takePending lists the
 * pending shares without removing them. release drops a share by id, and share opens a chooser for
 * outgoing text. Files from shared streams are copied under the cache directory.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.selnedor.dorbedex.MainActivity;
import testsupport.Dart;

/** The shared_text channel as MainActivity registers it: shares in, listing, release, share out. */
@RunWith(RobolectricTestRunner.class)
public class ShareChannelTest {
    static final String CH = "ru.selnedor.dorbedex/shared_text";
    /**
     * 48 lowercase hex characters, used as both the "call" and the "key" values in call links.
     */
    static final String HEX = "0123456789abcdef0123456789abcdef0123456789abcdef";
    ActivityController<MainActivity> c;
    DartExecutor dart;

    @Before
    public void launch() {
        Dart.freshKeystore();
        // The launch share " hi " shows up later as "hi", with its spaces trimmed.
        c = Robolectric.buildActivity(MainActivity.class, text(" hi ")).setup();
        dart = c.get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void close() {
        c.close();
    }

    static Intent text(String s) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, s);
    }

    /**
     * The result is the whole pending list. Calling again returns the same shares until they are
     * released.
     */
    List<Map<String, Object>> pending() {
        return Dart.call(dart, CH, "takePending", null).value();
    }

    static List<Object> col(List<Map<String, Object>> shares, String key) {
        List<Object> out = new ArrayList<>();
        shares.forEach(s -> out.add(s.get(key)));
        return out;
    }

    @Test
    public void incomingSharesAreStoredListedAndReleased() {
        pending(); // the launch share is in, its "changed" sent
        // Only messages from this point on are recorded, so the three "changed" entries come from
        // the three intents below.
        List<String> heard = Dart.listen(dart);
        Uri uri = Uri.parse("content://files.example/photo.jpg");
        shadowOf(c.get().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));
        String link = "https://chat.example/#call=" + HEX + "&key=" + HEX;
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // An empty multiple share still takes a slot, with null text and the error share_empty.
        c.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>()));
        List<Map<String, Object>> shares = pending();
        // The image share has "" as its text, while the empty multiple share has null.
        assertEquals(Arrays.asList("hi", "", link, null), col(shares, "text"));
        assertEquals("share_empty", shares.get(3).get("error"));
        assertEquals(Arrays.asList(CH + " changed", CH + " changed", CH + " changed"), heard);
        Map<String, Object> file = ((List<Map<String, Object>>) shares.get(1).get("attachments")).get(0);
        // The provider gives no display name, so the file is named "shared-1". The size is the 3
        // bytes actually copied.
        assertEquals(Arrays.asList("shared-1", "image/jpeg", 3L), Arrays.asList(file.get("name"), file.get("mimeType"), ((Number) file.get("size")).longValue()));
        // Each attachment is copied to incoming-shares/<share id>/<index>.bin in the cache
        // directory.
        File bin = new File(c.get().getCacheDir(), "incoming-shares/" + shares.get(1).get("id") + "/0.bin");
        assertEquals(bin.getAbsolutePath(), file.get("path"));
        assertTrue(bin.isFile());

        assertEquals(null, Dart.call(dart, CH, "release", Dart.args("id", shares.get(1).get("id"))).value());
        // A path-like id such as "../cache" and a missing id are both refused with invalid_id, and
        // nothing is released.
        assertEquals("invalid_id", Dart.call(dart, CH, "release", Dart.args("id", "../cache")).errorCode);
        assertEquals("invalid_id", Dart.call(dart, CH, "release", null).errorCode);
        // After the image share is released, the other three remain in their original order.
        assertEquals(Arrays.asList(shares.get(0), shares.get(2), shares.get(3)), pending());
    }

    @Test
    public void sharesPastEightListOneOverflowLast() {
        // Nine shares arrive after the launch share. The list keeps eight real entries ("hi" and
        // t1 to t7) and adds one marker with id "overflow" and error share_queue_full; t8 and t9
        // are not listed.
        for (int i = 1; i < 10; i++) {
            c.newIntent(text("t" + i));
        }
        List<Map<String, Object>> shares = pending();
        assertEquals(Arrays.asList("hi", "t1", "t2", "t3", "t4", "t5", "t6", "t7", null), col(shares, "text"));
        assertEquals(Arrays.asList("overflow", "share_queue_full"), Arrays.asList(shares.get(8).get("id"), shares.get(8).get("error")));
        // Releasing the marker succeeds and removes only the marker, so eight shares remain.
        assertEquals(null, Dart.call(dart, CH, "release", Dart.args("id", "overflow")).value());
        assertEquals(8, pending().size());
    }

    @Test
    public void shareStartsChooserOrAnswersInvalidText() {
        // Valid text returns null and starts an ACTION_CHOOSER that wraps a text/plain SEND
        // carrying the same text.
        assertEquals(null, Dart.call(dart, CH, "share", Dart.args("text", "hello")).value());
        Intent chooser = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(Intent.ACTION_SEND, "text/plain", "hello"), Arrays.asList(send.getAction(), send.getType(), send.getStringExtra(Intent.EXTRA_TEXT)));
        // Whitespace-only text, text longer than 32768 characters and a missing argument all fail
        // with invalid_text.
        for (String bad : new String[]{" \n", "x".repeat(32769), null}) {
            assertEquals("invalid_text", Dart.call(dart, CH, "share", Dart.args("text", bad)).errorCode);
        }
    }
}
