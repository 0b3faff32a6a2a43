/*
 * Checks the integer progressions built by RangeUtils by walking each one through
 * IntRangeIterator, along with the clamping and min/max helpers and the arguments RangeUtils
 * refuses. Each progression is read back as a list, so an expected list pins both the values and
 * their order.
 */
package ranges;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.ranges.IntProgression;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RangeUtilsTest {
    /**
     * Walks the progression's first, last and step through IntRangeIterator rather than its own
     * iterator, then requires one more nextInt to throw, so an iterator that runs past the end
     * fails the test.
     */
    private static List<Integer> list(IntProgression p) {
        List<Integer> out = new ArrayList<>();
        IntRangeIterator it = new IntRangeIterator(p.getFirst(), p.getLast(), p.getStep());
        while (it.hasNext()) out.add(it.nextInt());
        assertThrows(NoSuchElementException.class, it::nextInt);
        return out;
    }

    @Test
    public void progressionsAndBounds() {
        assertEquals(Arrays.asList(3, 2, 1), list(RangeUtils.downTo(3, 1)));
        assertEquals(Arrays.asList(), list(RangeUtils.downTo(1, 3)));
        assertEquals(Arrays.asList(0, 1, 2), list(RangeUtils.until(0, 3)));
        // An exclusive end of Integer.MIN_VALUE leaves no int below it, so the result must be
        // empty even though MIN_VALUE minus one wraps to MAX_VALUE in int arithmetic.
        assertTrue(RangeUtils.until(0, Integer.MIN_VALUE).isEmpty());
        assertEquals(Arrays.asList(6, 4, 2), list(RangeUtils.withStep(RangeUtils.downTo(6, 1), 2)));
        // until(0, 5) ends at 4; stepping by 3 from 0 reaches 3 and then 6, which is past the end,
        // so only 0 and 3 remain.
        assertEquals(Arrays.asList(0, 3), list(RangeUtils.withStep(RangeUtils.until(0, 5), 3)));
        assertEquals(5, RangeUtils.coerceIn(9, 1, 5));
        assertEquals(1, RangeUtils.coerceIn(-3, 1, 5));
        assertEquals(0.5f, RangeUtils.coerceIn(0.2f, 0.5f, 1f), 0f);
        assertEquals(1f, RangeUtils.coerceIn(7f, 0.5f, 1f), 0f);
        assertEquals(4, RangeUtils.maxInt(2, 4));
        assertEquals(2, RangeUtils.minInt(2, 4));
        assertEquals(4L, RangeUtils.maxLong(4, 2));
        assertEquals(2L, RangeUtils.minLong(4, 2));
    }

    @Test
    public void refusesInvertedRangesAndNonPositiveSteps() {
        assertThrows(IllegalArgumentException.class, () -> RangeUtils.coerceIn(1, 5, 4));
        assertThrows(IllegalArgumentException.class, () -> RangeUtils.coerceIn(1f, 5f, 4f));
        assertThrows(IllegalArgumentException.class, () -> RangeUtils.withStep(RangeUtils.until(0, 5), 0));
    }
}
