/*
 * Covers two media helpers. CacheEntry's builder must produce the expected map keys.
 * MainThreadResult must defer every reply from a worker thread until the main looper runs, then
 * deliver the replies in call order on that looper.
 */
package app.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaEntriesTest {
    @Test
    public void builderToMap() {
        byte[] bytes = {9};
        Map map = new CacheEntry.Builder().setPath("/p").setName("n").setSize(3).setBytes(bytes)
                .setUri(Uri.parse("content://x/1")).build().toMap();
        assertEquals("/p", map.get("path"));
        assertEquals("n", map.get("name"));
        // The size comes out boxed as a Long, and the byte array is the same instance, not a copy.
        assertEquals(3L, map.get("size"));
        assertSame(bytes, map.get("bytes"));
        assertEquals("content://x/1", map.get("identifier"));
        // Without a URI the identifier is the string "null", not a null value.
        assertEquals("null", new CacheEntry.Builder().build().toMap().get("identifier"));
    }

    @Test
    public void repliesArriveOnMainLooper() throws Exception {
        List<Object> got = new ArrayList<>();
        MainThreadResult result = new MainThreadResult(new MethodChannel.Result() {
            // It also records whether success ran on the main looper, which is the point of the
            // wrapper.
            public void success(Object r) { got.add(r); got.add(Looper.myLooper() == Looper.getMainLooper()); }
            public void error(String c, String m, Object d) { got.add(c + m + d); }
            public void notImplemented() { got.add("notImplemented"); }
        });
        Thread worker = new Thread(() -> {
            result.success("ok");
            result.error("E", "m", 1);
            result.notImplemented();
        });
        worker.start();
        // The worker is joined, so all three calls have been made before the checks below.
        worker.join();
        // Nothing arrives yet, because the replies are only posted to the main looper.
        assertTrue(got.isEmpty());
        // Running the queued tasks delivers the three replies in the order they were made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ok", true, "Em1", "notImplemented"), got);
    }
}
