package app.io;

import app.compat.AutoCloseables;
import kotlin.ExceptionsKt;

public abstract class Closeables {
    // Closes the resource; a failure while closing is attached to the pending cause.
    public static final void closeWithCause(AutoCloseable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        // With no pending cause, whatever AutoCloseables.close throws reaches the caller.
        if (cause == null) {
            AutoCloseables.close(closeable);
            return;
        }
        try {
            AutoCloseables.close(closeable);
        } catch (Throwable closeFailure) {
            ExceptionsKt.addSuppressed(cause, closeFailure);
        }
    }
}
