/*
 * Static helpers for int, long and float values built on Kotlin's IntProgression and IntRange:
 * clamping a value to bounds, making descending or restepped progressions, and building a
 * half-open range. The two-bound clamps throw IllegalArgumentException when minimum exceeds
 * maximum; the one-bound helpers never throw.
 */
package ranges;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

public abstract class RangeUtils extends RangeBase {
    public static IntProgression downTo(int start, int end) {
        // A step of -1 counts down, so downTo(5, 2) yields 5, 4, 3, 2, and a start below end gives
        // an empty progression.
        return IntProgression.Companion.fromClosedRange(start, end, -1);
    }

    public static int maxInt(int value, int minimum) {
        return value < minimum ? minimum : value;
    }

    public static int minInt(int value, int maximum) {
        return value > maximum ? maximum : value;
    }

    public static float coerceIn(float value, float minimum, float maximum) {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + '.');
        }
        return value < minimum ? minimum : value > maximum ? maximum : value;
    }

    public static IntProgression withStep(IntProgression progression, int step) {
        // The positive-step check comes first; the step is then negated for descending
        // progressions so direction is kept, e.g. downTo(10, 1) with step 3 becomes 10, 7, 4, 1.
        RangeBase.checkStepIsPositive(step > 0, step);
        IntProgression.Companion companion = IntProgression.Companion;
        int first = progression.getFirst();
        int last = progression.getLast();
        if (progression.getStep() <= 0) {
            step = -step;
        }
        return companion.fromClosedRange(first, last, step);
    }

    public static int coerceIn(int value, int minimum, int maximum) {
        if (minimum <= maximum) {
            return value < minimum ? minimum : value > maximum ? maximum : value;
        }
        throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + '.');
    }

    public static IntRange until(int start, int end) {
        // At Integer.MIN_VALUE, end - 1 would overflow, so that end returns the empty range;
        // otherwise until(2, 5) is 2..4, excluding end.
        if (end <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEMPTY();
        }
        return new IntRange(start, end - 1);
    }

    public static long maxLong(long value, long minimum) {
        return value < minimum ? minimum : value;
    }

    public static long minLong(long value, long maximum) {
        return value > maximum ? maximum : value;
    }
}
