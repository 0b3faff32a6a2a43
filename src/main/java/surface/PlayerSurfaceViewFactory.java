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

public class PlayerSurfaceViewFactory extends VideoPlayer {
  public PlayerSurfaceViewFactory(VideoPlayerCallbacks events, MediaItem item, VideoPlayerOptions viewRegistry, VideoPlayer.ExoPlayerProvider injector) {
    super(events, item, viewRegistry, null, injector);
  }

  public static PlayerSurfaceViewFactory create(
      final Context context,
      final VideoPlayerCallbacks registrar,
      final VideoAsset parameters,
      VideoPlayerOptions viewRegistry) {
    // Each call of this lambda builds a new ExoPlayer from the context and parameters captured here.
    return new PlayerSurfaceViewFactory(registrar, parameters.getMediaItem(), viewRegistry, () -> new ExoPlayer.Builder(context)
        .setTrackSelector(new DefaultTrackSelector(context))
        .setMediaSourceFactory(parameters.getMediaSourceFactory(context))
        .build());
  }

  /**
   * Every producer made here is a RotationAwareSurfaceProducer, so reported video sizes account
   * for rotation.
   */
  @Override
  public ExoPlayerEventListener createExoPlayerEventListener(
      ExoPlayer player, TextureRegistry.SurfaceProducer surfaceProducer) {
    return new RotationAwareSurfaceProducer(player, videoPlayerEvents);
  }
}
