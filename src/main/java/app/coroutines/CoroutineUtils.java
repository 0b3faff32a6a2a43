/*
 * Static helpers that only check that a continuation argument is non-null; identity then returns
 * the completion unchanged, and resumeWith calls validateFrame on each frame.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.Intrinsics;

public abstract class CoroutineUtils {
    public static final Continuation identity(Continuation completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        return completion;
    }

    public static final void validateFrame(Continuation frame) {
        Intrinsics.checkNotNullParameter(frame, "frame");
    }

    public static final void validateFrameCopy(Continuation frame) {
        Intrinsics.checkNotNullParameter(frame, "frame");
    }
}
