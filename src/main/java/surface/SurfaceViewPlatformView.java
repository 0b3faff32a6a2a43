package surface;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import io.flutter.plugin.platform.PlatformView;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * This class implements a {@link PlatformView} for the {@link SurfaceView}.
 */
public final class SurfaceViewPlatformView implements PlatformView {
  public final SurfaceView surfaceView;

  public SurfaceViewPlatformView(Context context, ExoPlayer player) {
    surfaceView = new SurfaceView(context);

    // On API 28 only, the player is wired through the surface holder callbacks. Every other level
    // passes the view straight to player.setVideoSurfaceView.
    if (Build.VERSION.SDK_INT == 28) { // Android 9
      registerSurfaceCallback(player);
    } else {
      // API 25 and below also need the media overlay z-order before the view is handed over.
      if (Build.VERSION.SDK_INT <= 25) { // Android 7.1
        surfaceView.setZOrderMediaOverlay(true);
      }
      player.setVideoSurfaceView(surfaceView);
    }
  }

  @Override
  public void dispose() {
    // Release the surface when the platform view is disposed.
    surfaceView.getHolder().getSurface().release();
  }

  public final void registerSurfaceCallback(ExoPlayer player) {
    surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        player.setVideoSurface(holder.getSurface());
        player.seekTo(1L);
      }

      @Override
      public void surfaceChanged(
          SurfaceHolder holder, int format, int width, int height) {
        // Do nothing
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        // Pairs with surfaceCreated: the surface given there is replaced with null once it is
        // destroyed.
        player.setVideoSurface(null);
      }
    });
  }


  @Override
  public View getView() {
    return surfaceView;
  }
}
