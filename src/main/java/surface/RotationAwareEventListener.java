package surface;

import io.flutter.plugins.videoplayer.VideoPlayerCallbacks;
import io.flutter.plugins.videoplayer.ExoPlayerEventListener;

import androidx.media3.common.VideoSize;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Extension to {@link ExoPlayerEventListener} that supports video rotation.
 */
public final class RotationAwareEventListener extends ExoPlayerEventListener {
  public RotationAwareEventListener(ExoPlayer player, VideoPlayerCallbacks callbacks) {
    super(player, callbacks);
  }
  @Override
  public void sendInitialized() {
    final VideoSize videoSize = exoPlayer.getVideoSize();
    RotationDegrees videoRotationDegrees = RotationDegrees.fromDegrees(videoSize.unappliedRotationDegrees);
    int width = videoSize.width;
    int height = videoSize.height;

    // Switching the width/height if video was taken in portrait mode
    if (videoRotationDegrees == RotationDegrees.ROTATE_90 ||
        videoRotationDegrees == RotationDegrees.ROTATE_270) {
      // The swap already applies the rotation, so the rotation passed on is reset to fromDegrees(0). For
      // example, 1920x1080 at 90 degrees is reported as 1080x1920.
      videoRotationDegrees = RotationDegrees.fromDegrees(0);
      width = videoSize.height;
      height = videoSize.width;
    }
    events.onInitialized(width,height, exoPlayer.getDuration(), videoRotationDegrees.getDegrees());
  }
}
