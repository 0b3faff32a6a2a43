package app.io;

import app.compat.AuthCallbackWrapper;
import kotlin.ExceptionsKt;

public abstract class Closeables {
    // Closes the resource; a failure while closing is attached to the pending cause.
    public static final void closeWithCause(AutoCloseable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        // With no pending cause, whatever AuthCallbackWrapper.close throws reaches the caller.
        if (cause == null) {
            AuthCallbackWrapper.close(closeable);
            return;
        }
        try {
            AuthCallbackWrapper.close(closeable);
        } catch (Throwable closeFailure) {
            ExceptionsKt.addSuppressed(cause, closeFailure);
        }
    }
}
