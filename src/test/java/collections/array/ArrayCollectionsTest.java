/*
 * Checks the ArrayMap and ArraySet helpers by filling their internal arrays by hand, and checks
 * the removal rules of IndexIterator on a backing list.
 */
package collections.array;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArrayCollectionsTest {
    @Test
    public void mapWithTombstonesAndSetWithEqualHashes() {
        ArrayMap map = new ArrayMap();
        // The keys are sorted hashes. Key 3 holds a tombstone, so it reads as null just like the
        // absent key 4. The size of 3 still counts the tombstone slot, and the garbage flag marks
        // tombstones waiting to be removed.
        map.keys = new int[] {1, 3, 5, 0};
        map.values = new Object[] {"a", ArrayMapKt.getTombstone(), "c", null};
        map.size = 3;
        map.garbage = true;
        assertNull(ArrayMapKt.getByHash(map, 3));
        assertNull(ArrayMapKt.getByHash(map, 4));
        assertEquals("c", ArrayMapKt.getByHash(map, 5));
        // Compaction drops the tombstone, moves "c" down, sets the size to 2, clears the flag and
        // nulls the freed slots.
        ArrayMapKt.compact(map);
        assertEquals(2, map.size);
        assertFalse(map.garbage);
        assertArrayEquals(new Object[] {"a", "c", null, null}, map.values);
        assertEquals("c", ArrayMapKt.getByHash(map, 5));

        ArraySet set = new ArraySet();
        assertEquals(-1, ArraySetKt.indexOfNull(set));
        // Hash 5 appears three times. indexOfElement scans that run and finds "r" at 3 and "p" at
        // 1. A missing "z" with hash 5 or 6 returns ~4, the insertion point just before hash 7.
        set.hashes = new int[] {0, 5, 5, 5, 7};
        set.array = new Object[] {null, "p", "q", "r", "y"};
        set.size = 5;
        assertEquals(3, ArraySetKt.indexOfElement(set, "r", 5));
        assertEquals(1, ArraySetKt.indexOfElement(set, "p", 5));
        assertEquals(~4, ArraySetKt.indexOfElement(set, "z", 5));
        assertEquals(~4, ArraySetKt.indexOfElement(set, "z", 6));
        // indexOfNull returns -1 on an empty set and 0 here, where null sits under hash 0.
        assertEquals(0, ArraySetKt.indexOfNull(set));
    }

    @Test
    public void indexIteratorRemovesOncePerNext() {
        List<String> list = new ArrayList<>(Arrays.asList("a", "b", "b", "c"));
        IndexIterator it = new IndexIterator(list.size()) {
            @Override public Object elementAt(int index) { return list.get(index); }
            @Override public void removeAt(int index) { list.remove(index); }
        };
        // remove before the first next, or a second remove after one next, throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, it::remove);
        while (it.hasNext()) {
            if (it.next().equals("b")) {
                it.remove();
                assertThrows(IllegalStateException.class, it::remove);
            }
        }
        // Both adjacent "b" entries are removed, so removing at an index does not skip the
        // following element.
        assertEquals(Arrays.asList("a", "c"), list);
        assertThrows(NoSuchElementException.class, it::next);
    }
}
