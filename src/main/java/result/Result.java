package result;

/**
 * A resumption value as it is passed to resumeWith: a success is the bare value, a failure the
 * object ResultKt.createFailure made.
 */
public final class Result {
    private Result() {
    }

    /**
     * Returns its argument unchanged; nothing is boxed.
     */
    public static Object wrap(Object value) {
        return value;
    }
}
