/*
 * Builds Flutter platform views that show a video player's output on a SurfaceView. Creation args
 * carry a player id, the ViewProvider resolves it to a VideoPlayer, and that player's ExoPlayer
 * goes to a new SurfaceViewPlatformView.
 */
package surface;

import io.flutter.plugins.videoplayer.PlatformVideoViewCreationParams;
import io.flutter.plugins.videoplayer.VideoPlayer;
import io.flutter.plugin.common.StandardMessageCodec;

import android.content.Context;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class SurfaceViewFactory extends PlatformViewFactory {
  public interface ViewProvider {
    /**
     * Returns the VideoPlayer for the given id; create calls it with the id from the creation
     * params.
     */
    VideoPlayer find(Long id);
  }

  public final ViewProvider provider;

  public SurfaceViewFactory(ViewProvider provider) {
    // StandardMessageCodec is the codec Flutter uses to decode the args later passed to create.
    super(StandardMessageCodec.INSTANCE);

    this.provider = provider;
  }

  @Override
  public PlatformView create(Context context, int viewId, Object args) {
    // Any args type other than PlatformVideoViewCreationParams throws ClassCastException here. The assert only catches null
    // when assertions are enabled.
    final var creationParams = (PlatformVideoViewCreationParams) args;
    assert creationParams != null;
    final var playerId = creationParams.getPlayerId();
    final var videoPlayer = provider.find(playerId);
    // The ExoPlayer reference is shared with the view, so the view renders whatever that player
    // plays.
    final var player = videoPlayer.getExoPlayer();

    return new SurfaceViewPlatformView(context, player);
  }
}
