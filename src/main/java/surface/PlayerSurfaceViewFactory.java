package surface;

import E0.n_2;

import R4.H_2;
import R4.J_2;
import R4.K_2;
import R4.Z_2;
import R4.m_2;

import android.content.Context;

import e0.v_2;

import io.flutter.view.TextureRegistry;

import l0.L_2;

public class PlayerSurfaceViewFactory extends J_2 {
  public PlayerSurfaceViewFactory(K_2 events, v_2 item, Z_2 viewRegistry, J_2.b_2 injector) {
    super(events, item, viewRegistry, null, injector);
  }

  public static PlayerSurfaceViewFactory create(
      final Context context,
      final K_2 registrar,
      final H_2 parameters,
      Z_2 viewRegistry) {
    // Each call of this lambda builds a new L_2 from the context and parameters captured here.
    return new PlayerSurfaceViewFactory(registrar, parameters.d(), viewRegistry, () -> new L_2.b_2(context)
        .n(new n_2(context))
        .m(parameters.e(context))
        .j());
  }

  /**
   * Every producer made here is a RotationAwareSurfaceProducer, so reported video sizes account
   * for rotation.
   */
  @Override
  public m_2 b(
      L_2 player, TextureRegistry.SurfaceProducer surfaceProducer) {
    return new RotationAwareSurfaceProducer(player, b);
  }
}
