// Stand-in for Flutter's io.flutter.plugin.platform.PlatformView (the Flutter embedding is not
// served by any registry).
package io.flutter.plugin.platform;

import android.view.View;

/** An Android view embedded in the Flutter UI. */
public interface PlatformView {
    View getView();

    void dispose();
}
