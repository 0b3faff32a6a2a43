/*
 * Lookup helpers for an ArraySet that keeps elements in an array parallel to a sorted array of
 * their hashes. An element is found by binary-searching its hash and then scanning the
 * neighbouring slots that share that hash for an equal element. When no element matches, the
 * result is a negative insertion point.
 */
package collections.array;

import java.util.ConcurrentModificationException;

import containers.Indexables;
import kotlin.jvm.internal.Intrinsics;

public abstract class ArraySetKt {
    public static final void allocArrays(ArraySet set, int size) {
        set.setHashes(new int[size]);
        set.setArray(new Object[size]);
    }

    public static final int indexOfHash(ArraySet set, int hash) {
        // An out-of-range index during the search is rethrown as a concurrent modification.
        try { return Indexables.binarySearch(set.getHashes(), set.getSize(), hash); }
        catch (IndexOutOfBoundsException unused) { throw new ConcurrentModificationException(); }
    }

    // Looks around the hash match for an equal element; returns ~insertionPoint when none is found.
    public static final int indexOfElement(ArraySet set, Object element, int hash) {
        int size = set.getSize();
        if (size == 0) return -1;
        int indexOfHash = indexOfHash(set, hash);
        if (indexOfHash < 0 || Intrinsics.areEqual(element, set.getArray()[indexOfHash])) return indexOfHash;
        int end = indexOfHash + 1;
        while (end < size && set.getHashes()[end] == hash) {
            if (Intrinsics.areEqual(element, set.getArray()[end])) return end;
            end++;
        }
        for (int index = indexOfHash - 1; index >= 0 && set.getHashes()[index] == hash; index--)
            if (Intrinsics.areEqual(element, set.getArray()[index])) return index;
        // ~end points just past the run of equal hashes. For example, with hashes [3,5,5,7] and no
        // equal element for hash 5, either binary-search hit ends the scan at end 3, so the result
        // is ~3, which is -4.
        return ~end;
    }

    public static final int indexOfNull(ArraySet set) {
        // null is looked up under hash 0.
        return indexOfElement(set, null, 0);
    }
}
