package surface;

import R4.K_2;
import R4.m_2;

import e0.s_2;

import l0.L_2;

/**
 * Extension to {@link m_2} that supports video rotation.
 */
public final class RotationAwareSurfaceProducer extends m_2 {
  public RotationAwareSurfaceProducer(L_2 player, K_2 dependencyResolver) {
    super(player, dependencyResolver);
  }
  @Override
  public void M() {
    final s_2 videoSize = e.N();
    m_2.a_2 videoRotationDegrees = m_2.a_2.d(videoSize.A);
    int width = videoSize.v;
    int height = videoSize.w;

    // Switching the width/height if video was taken in portrait mode
    if (videoRotationDegrees == m_2.a_2.ROTATE_90 ||
        videoRotationDegrees == m_2.a_2.ROTATE_270) {
      // The swap already applies the rotation, so the rotation passed on is reset to d(0). For
      // example, 1920x1080 at 90 degrees is reported as 1080x1920.
      videoRotationDegrees = m_2.a_2.d(0);
      width = videoSize.w;
      height = videoSize.v;
    }
    f.d(width,height, e.getDuration(), videoRotationDegrees.e());
  }
}
