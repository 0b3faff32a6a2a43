/*
 * Static helpers for an ArrayMap whose int keys sit sorted in keys[0..size) beside a parallel
 * values array. Lookups binary-search the keys and treat the shared tombstone value as absent.
 * Compaction slides live entries left over tombstoned slots and shrinks size.
 */
package collections.array;

import containers.Indexables;

public abstract class ArrayMapKt {
    public static final Object tombstone = new Object();

    public static final void compact(ArrayMap arrayMap) { removeDeleted(arrayMap); }
    public static final Object getTombstone() { return tombstone; }

    public static final Object getByHash(ArrayMap arrayMap, int key) {
        int index = Indexables.binarySearch(arrayMap.keys, arrayMap.size, key);
        // A negative result means the key is not among the first size keys.
        if (index < 0) return null;
        Object value = arrayMap.values[index];
        if (value != tombstone) return value;
        return null;
    }

    // Shifts live entries over deleted slots and clears the garbage flag.
    public static final void removeDeleted(ArrayMap arrayMap) {
        int size = arrayMap.size;
        int[] keys = arrayMap.keys;
        Object[] values = arrayMap.values;
        int newIndex = 0;
        for (int index = 0; index < size; index++) {
            Object value = values[index];
            if (value != tombstone) {
                if (index != newIndex) {
                    keys[newIndex] = keys[index];
                    values[newIndex] = value;
                    // Clearing the old slot leaves the moved value referenced only from its new
                    // position.
                    values[index] = null;
                }
                newIndex++;
            }
        }
        arrayMap.garbage = false;
        // Slots from newIndex upward may keep stale keys; the smaller size hides them from
        // searches.
        arrayMap.size = newIndex;
    }
}
