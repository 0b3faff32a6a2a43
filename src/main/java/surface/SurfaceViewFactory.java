package surface;

import R4.B_2;
import R4.J_2;
import R4.h_2;

import android.content.Context;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class SurfaceViewFactory extends PlatformViewFactory {
  public interface ViewProvider {
    J_2 find(Long id);
  }

  public final ViewProvider provider;

  public SurfaceViewFactory(ViewProvider provider) {
    super(h_2.c.i());

    this.provider = provider;
  }

  @Override
  public PlatformView create(Context context, int viewId, Object args) {
    // Any args type other than B_2 throws ClassCastException here. The assert only catches null
    // when assertions are enabled.
    final var creationParams = (B_2) args;
    assert creationParams != null;
    final var playerId = creationParams.a();
    // find must return non-null for this id, or the next line throws.
    final var factory = provider.find(playerId);
    final var player = factory.f();

    return new SurfaceViewPlatformView(context, player);
  }
}
