// Stand-in for the Flutter video player plugin's io.flutter.plugins.videoplayer.VideoPlayer
// (pub package video_player_android; no reachable registry serves its Android classes).
package io.flutter.plugins.videoplayer;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.view.TextureRegistry;

/** One video: the player that plays it and the listener that reports on it. */
public class VideoPlayer {
    /** Makes the player a video player plays with. */
    public interface ExoPlayerProvider {
        ExoPlayer get();
    }

    protected final VideoPlayerCallbacks videoPlayerEvents;
    protected final TextureRegistry.SurfaceProducer surfaceProducer;
    protected final ExoPlayer exoPlayer;

    public VideoPlayer(
            VideoPlayerCallbacks events,
            MediaItem mediaItem,
            VideoPlayerOptions options,
            TextureRegistry.SurfaceProducer surfaceProducer,
            ExoPlayerProvider exoPlayerProvider) {
        this.videoPlayerEvents = events;
        this.surfaceProducer = surfaceProducer;
        exoPlayer = exoPlayerProvider.get();
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.addListener(createExoPlayerEventListener(exoPlayer, surfaceProducer));
    }

    /** Makes the listener that reports on the player; subclasses report in their own way. */
    protected ExoPlayerEventListener createExoPlayerEventListener(
            ExoPlayer exoPlayer, TextureRegistry.SurfaceProducer surfaceProducer) {
        return new ExoPlayerEventListener(exoPlayer, videoPlayerEvents);
    }

    public ExoPlayer getExoPlayer() {
        return exoPlayer;
    }
}
