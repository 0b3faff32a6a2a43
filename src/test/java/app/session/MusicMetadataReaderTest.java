/*
 * Checks the music-metadata channel that MainActivity registers. Reading a file under filesDir
 * returns its non-blank tags and a scaled copy of its embedded picture. Other paths return an
 * empty map. The stock Robolectric metadata shadow is extended so that getEmbeddedPicture serves
 * bytes chosen by the test. Tags are registered for the song's canonical path before the channel
 * is called.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import ru.selnedor.dorbedex.MainActivity;
import testsupport.Dart;

/** music_metadata as MainActivity registers it: tags and artwork of files under filesDir only. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicMetadataReaderTest.WithPicture.class)
public class MusicMetadataReaderTest {
    /**
     * Static because Robolectric creates the shadow instances itself; the test must assign it
     * before the read call, and until then the shadow returns null.
     */
    static byte[] picture;

    /** The stock shadow has no embedded picture; this one serves {@link #picture}. */
    @Implements(MediaMetadataRetriever.class)
    public static class WithPicture extends ShadowMediaMetadataRetriever {
        @Implementation
        protected byte[] getEmbeddedPicture() {
            return picture;
        }
    }

    @Test
    public void readsTagsAndDownscaledArtworkInsideFilesDirOnly() throws IOException {
        Dart.freshKeystore();
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            DartExecutor dart = c.get().getFlutterEngine().getDartExecutor();
            File song = new File(c.get().getFilesDir(), "song.mp3");
            // One byte makes the file non-empty; the zero-length file below shows that an empty
            // file gives no tags.
            Files.write(song.toPath(), new byte[]{1});
            // Tags are registered under the canonical path, so the lookup must resolve to that
            // same path to find them.
            DataSource source = DataSource.toDataSource(song.getCanonicalPath());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
            // A blank artist is dropped: only title, durationMs and artwork remain, hence the size
            // of 3.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, " ");
            // Duration is stored as the string "61000" and comes back as the long 61000L.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // 1500 by 1000 comes back as 375 by 250: both sides are divided by 4 and the 3:2 shape
            // is kept.
            Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            picture = png.toByteArray();
            Map<String, Object> tags = Dart.call(dart, "ru.selnedor.dorbedex/music_metadata", "read", Dart.args("path", song.getPath())).value();
            assertEquals("Title", tags.get("title"));
            assertEquals(61000L, tags.get("durationMs"));
            assertEquals(3, tags.size());
            byte[] art = (byte[]) tags.get("artwork");
            Bitmap scaled = BitmapFactory.decodeByteArray(art, 0, art.length);
            assertEquals(375, scaled.getWidth());
            assertEquals(250, scaled.getHeight());

            File outside = new File(c.get().getCacheDir(), "song.mp3");
            Files.write(outside.toPath(), new byte[]{1});
            File empty = new File(c.get().getFilesDir(), "empty.mp3");
            empty.createNewFile();
            // Five paths are refused: a file in the cache dir, a filesDir path that climbs into
            // cache through "..", an empty file, a name that does not exist, and null.
            for (String path : new String[]{outside.getPath(), song.getParent() + "/../cache/song.mp3", empty.getPath(), song.getPath() + "x", null}) {
                assertTrue(path, Dart.call(dart, "ru.selnedor.dorbedex/music_metadata", "read", Dart.args("path", path)).<Map<?, ?>>value().isEmpty());
            }
        }
    }
}
