/*
 * Tests SurfaceViewVideoPlayer and SurfaceViewFactory with a SurfaceView shadow whose holder
 * returns a real Surface. video() builds a player for a fixed media item and source factory and
 * records the arguments of each callback in events, so the tests compare recorded lists. One test
 * checks the size and rotation reported once the player is ready. The other checks that the
 * platform view attaches its surface to the player, follows the holder's callbacks and releases
 * the surface on dispose.
 */
package surface;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugins.videoplayer.PlatformVideoViewCreationParams;
import io.flutter.plugins.videoplayer.VideoAsset;
import io.flutter.plugins.videoplayer.VideoPlayerCallbacks;
import io.flutter.plugins.videoplayer.VideoPlayerOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceViewFactoryTest.HolderShadow.class)
public class SurfaceViewFactoryTest {
    /** Robolectric's holder has no surface; this one has a real one, as a device's has. */
    @Implements(SurfaceView.class)
    public static class HolderShadow extends ShadowSurfaceView {
        /**
         * A Surface over a SurfaceTexture stays valid until it is released, so dispose can be
         * observed through isValid.
         */
        final Surface surface = new Surface(new SurfaceTexture(0));
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };

        @Implementation protected SurfaceHolder getHolder() { return holder; }
    }

    final MediaItem item = MediaItem.fromUri("file:///v.mp4");
    /**
     * An empty factory that is checked only by identity, to show that the builder received this
     * one.
     */
    final MediaSource.Factory sources = new MediaSource.Factory() { };
    final List<Object> events = new ArrayList<>();

    private SurfaceViewVideoPlayer video() {
        VideoAsset asset = new VideoAsset() {
            @Override public MediaItem getMediaItem() { return item; }
            @Override public MediaSource.Factory getMediaSourceFactory(android.content.Context c) { return sources; }
        };
        // Records width, height, duration and rotation as one list per callback.
        VideoPlayerCallbacks callbacks = (w, h, d, r) -> events.add(List.of(w, h, d, r));
        return SurfaceViewVideoPlayer.create(RuntimeEnvironment.getApplication(), callbacks, asset, new VideoPlayerOptions());
    }

    @Test
    public void createBuildsPlayerThatReportsRotatedSize() {
        // Each pass builds a fresh player, so each player reports once, when it first becomes
        // ready.
        for (int degrees : new int[] {90, 180}) {
            ExoPlayer player = video().getExoPlayer();
            assertSame(sources, player.getMediaSourceFactory());
            player.setVideoSize(new VideoSize(1920, 1080, degrees));
            player.setDuration(5000);
            player.setPlaybackState(Player.STATE_READY);
        }
        // At 90 degrees, width and height are swapped and the rotation is reported as 0, so
        // 1920x1080 becomes 1080x1920; at 180 degrees the size is kept and 180 is passed on.
        assertEquals(List.of(List.of(1080, 1920, 5000L, 0), List.of(1920, 1080, 5000L, 180)), events);
    }

    @Test
    public void platformViewWiresSurfaceToPlayerAndReleasesIt() {
        SurfaceViewVideoPlayer video = video();
        // The lookup returns the player only for id 7, which is the id in the creation params.
        PlatformView view = new SurfaceViewFactory(id -> id == 7L ? video : null).create(
                RuntimeEnvironment.getApplication(), 1, new PlatformVideoViewCreationParams.Builder().setPlayerId(7L).build());
        assertSame(view.getView(), video.getExoPlayer().getVideoSurfaceView());

        // The API 28 path: the player follows the holder's callbacks.
        SurfaceViewPlatformView platformView = (SurfaceViewPlatformView) view;
        ExoPlayer other = video().getExoPlayer();
        // A second player is registered on the same view's holder, so the callback path can be
        // driven by hand.
        platformView.registerSurfaceCallback(other);
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) platformView.surfaceView.getHolder();
        holder.getCallbacks().forEach(c -> c.surfaceCreated(holder));
        assertSame(holder.getSurface(), other.getVideoSurface());
        // Creating the surface also moved the player's position to 1 ms.
        assertEquals(1L, other.getCurrentPosition());
        holder.getCallbacks().forEach(c -> c.surfaceDestroyed(holder));
        assertNull(other.getVideoSurface());

        view.dispose();
        // Disposing the view released the holder's Surface.
        assertFalse(holder.getSurface().isValid());
    }
}
