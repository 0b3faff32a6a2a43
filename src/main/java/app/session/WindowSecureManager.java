package app.session;

import android.view.Window;

import java.util.Map;
import java.util.WeakHashMap;

public final class WindowSecureManager {
    public static final WindowSecureManager INSTANCE;
    /**
     * Weak keys drop the state of windows that are collected. Access is guarded by the
     * synchronized method.
     */
    public static final WeakHashMap windowStates;

    public final synchronized void updateSecureFlag(Window window, String owner, boolean secure) {
        Map states = windowStates;
        Object state = states.get(window);
        // baseSecure is captured only the first time a window is seen. Later outside changes to
        // the flag are not tracked.
        if (state == null) {
            // 8192 is FLAG_SECURE; remember whether the window was already secure.
            state = new WindowSecureState((window.getAttributes().flags & 8192) != 0);
            states.put(window, state);
        }

        if (((WindowSecureState) state).updateOwner(owner, secure)) {
            window.addFlags(8192);
        } else {
            window.clearFlags(8192);
        }

    }

    static {
        INSTANCE = new WindowSecureManager();
        windowStates = new WeakHashMap();
    }
}
