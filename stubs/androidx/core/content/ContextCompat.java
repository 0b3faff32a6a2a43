// Stand-in for AndroidX Core's androidx.core.content.ContextCompat (androidx.core:core is not
// served by any reachable registry). Only the receiver registration the project calls.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/** Helpers over {@link Context} that pick the platform call for the running API level. */
public final class ContextCompat {
    /** The receiver only gets broadcasts from the app itself and the system. */
    public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

    private ContextCompat() {
    }

    /**
     * Registers the receiver with the export flag on API 33+, where the platform takes it; below
     * that the platform has no such flag and the plain registration is used.
     */
    public static Intent registerReceiver(
            Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, flags);
        }
        return context.registerReceiver(receiver, filter);
    }
}
