/*
 * Holds at most one runnable: offer refuses a second one until take clears the slot, throws on
 * null, and take returns null when the slot is empty.
 */
package app.browser;

import java.util.Objects;

public final class PendingRunnable {
    public Runnable pending;

    public boolean offer(Runnable runnable) {
        if (pending != null) return false;
        pending = Objects.requireNonNull(runnable);
        return true;
    }

    public Runnable take() {
        Runnable runnable = pending;
        pending = null;
        return runnable;
    }

    public boolean hasPending() {
        return pending != null;
    }
}
