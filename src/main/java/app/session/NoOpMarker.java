/*
 * Holds a single static method whose body does nothing.
 */
package app.session;

public abstract class NoOpMarker {
    public static void doNothing() {
    }
}
