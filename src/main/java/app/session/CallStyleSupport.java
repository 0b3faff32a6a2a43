/*
 * Holds a single static method whose body does nothing.
 */
package app.session;

public abstract class CallStyleSupport {
    public static void noOp() {
    }
}
