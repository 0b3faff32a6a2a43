/*
 * Throws IllegalArgumentException naming the step whenever the caller's isPositive flag is false.
 */
package ranges;

public abstract class RangeBase {
    public static void checkStepIsPositive(boolean isPositive, Number step) {
        if (!isPositive) {
            throw new IllegalArgumentException("Step must be positive, was: " + step + ".");
        }
    }
}
