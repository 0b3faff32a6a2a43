/*
 * Holds a static method that does nothing.
 */
package app.session;

public abstract class NoOpHelper {
	public static void noop() {
		// Intentionally empty
	}
}
