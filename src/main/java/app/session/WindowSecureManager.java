/*
 * Lets several owners each request FLAG_SECURE on a window, keeping per-window state in a
 * WeakHashMap. The flag is cleared only when no owner still asks for it and the window was not
 * secure to begin with.
 */
package app.session;

import android.view.Window;
import android.view.WindowManager;

import java.util.WeakHashMap;

public final class WindowSecureManager {
    public static final WindowSecureManager INSTANCE;
    /**
     * Weak keys drop a window's state once nothing else references that window.
     */
    public static final WeakHashMap windowStates;

    /**
     * Synchronized so concurrent callers cannot corrupt the shared map or an owner set.
     */
    public final synchronized void updateSecureFlag(Window window, String owner, boolean secure) {
        Object state = windowStates.get(window);
        if (state == null) {
            // Remember whether the window was already secure.
            state = new WindowSecureState((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
            windowStates.put(window, state);
        }

        if (((WindowSecureState) state).updateOwner(owner, secure)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

    }

    static {
        INSTANCE = new WindowSecureManager();
        windowStates = new WeakHashMap();
    }
}
