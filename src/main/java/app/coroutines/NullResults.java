/*
 * nullResult ignores its argument and always returns null.
 */
package app.coroutines;

public abstract class NullResults {
    public static final Object nullResult(Object value) {
        return null;
    }
}
