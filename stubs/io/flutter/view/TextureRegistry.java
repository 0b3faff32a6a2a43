// Stand-in for Flutter's io.flutter.view.TextureRegistry (the Flutter embedding is not served by any
// registry). No texture is drawn here.
package io.flutter.view;

public interface TextureRegistry {
    /** A surface that the engine composites; the video player draws into it. */
    interface SurfaceProducer {
    }
}
