package app.common;

import java.util.Objects;

public final class TaskHelper {

    private TaskHelper() {
    }

    /**
     * Returns its argument unchanged; a null throws NullPointerException.
     */
    public static Object unwrap(Object value) {
        return Objects.requireNonNull(value);
    }
}
