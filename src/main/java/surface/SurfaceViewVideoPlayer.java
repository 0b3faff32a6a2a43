/*
 * create builds the player from a video asset: the base class gets the asset's media item plus a
 * provider that makes a fresh ExoPlayer with a default track selector and the asset's own media
 * source factory. Event listeners are always the rotation-aware kind, so sizes reported at
 * initialization come out swapped for 90 and 270 degree video.
 */
package surface;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import io.flutter.plugins.videoplayer.VideoAsset;
import io.flutter.plugins.videoplayer.VideoPlayer;
import io.flutter.plugins.videoplayer.VideoPlayerCallbacks;
import io.flutter.plugins.videoplayer.VideoPlayerOptions;
import io.flutter.plugins.videoplayer.ExoPlayerEventListener;

import android.content.Context;

import androidx.media3.common.MediaItem;

import io.flutter.view.TextureRegistry;

import androidx.media3.exoplayer.ExoPlayer;

public class SurfaceViewVideoPlayer extends VideoPlayer {
  public SurfaceViewVideoPlayer(VideoPlayerCallbacks callbacks, MediaItem mediaItem, VideoPlayerOptions options, VideoPlayer.ExoPlayerProvider playerProvider) {
    // The base constructor's fourth argument is passed as null; the player itself comes only from
    // playerProvider.
    super(callbacks, mediaItem, options, null, playerProvider);
  }

  public static SurfaceViewVideoPlayer create(
      final Context context,
      final VideoPlayerCallbacks callbacks,
      final VideoAsset asset,
      VideoPlayerOptions options) {
    // Each call of this lambda builds a new ExoPlayer from the context and asset captured here.
    return new SurfaceViewVideoPlayer(callbacks, asset.getMediaItem(), options, () -> new ExoPlayer.Builder(context)
        .setTrackSelector(new DefaultTrackSelector(context))
        .setMediaSourceFactory(asset.getMediaSourceFactory(context))
        .build());
  }

  /**
   * Every event listener made here is a RotationAwareEventListener, so reported video sizes
   * account for rotation.
   */
  @Override
  public ExoPlayerEventListener createExoPlayerEventListener(
      ExoPlayer player, TextureRegistry.SurfaceProducer surfaceProducer) {
    return new RotationAwareEventListener(player, videoPlayerEvents);
  }
}
