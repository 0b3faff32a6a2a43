package collections.array;

import java.util.ConcurrentModificationException;

import containers.Indexables;
import kotlin.jvm.internal.Intrinsics;

public abstract class ArraySetKt {
    public static final void allocArrays(ArraySet indexable, int size) {
        // Both arrays get the same length; size is not touched.
        indexable.setHashes(new int[size]);
        indexable.setArray(new Object[size]);
    }

    public static final int indexOfHash(ArraySet indexable, int hash) {
        // An out-of-range index means the arrays shrank under a concurrent change.
        try { return Indexables.binarySearch(indexable.getHashes(), indexable.getSize(), hash); }
        catch (IndexOutOfBoundsException unused) { throw new ConcurrentModificationException(); }
    }

    // Looks around the hash match for an equal element; returns ~insertionPoint when none is found.
    public static final int indexOfElement(ArraySet indexable, Object obj, int hash) {
        int size = indexable.getSize();
        // -1 is ~0: insert at the front.
        if (size == 0) return -1;
        int indexOfHash = indexOfHash(indexable, hash);
        if (indexOfHash < 0 || Intrinsics.areEqual(obj, indexable.getArray()[indexOfHash])) return indexOfHash;
        // Hashes are sorted, so equal hashes are contiguous. Scan forward, then backward.
        int end = indexOfHash + 1;
        while (end < size && indexable.getHashes()[end] == hash) {
            if (Intrinsics.areEqual(obj, indexable.getArray()[end])) return end;
            end++;
        }
        for (int index = indexOfHash - 1; index >= 0 && indexable.getHashes()[index] == hash; index--)
            if (Intrinsics.areEqual(obj, indexable.getArray()[index])) return index;
        // Inserting after the run of equal hashes. For hashes [3,5,5,7] with 5 absent, end = 3 and
        // the result is ~3 = -4.
        return ~end;
    }

    public static final int indexOfNull(ArraySet indexable) {
        // null is stored under hash 0.
        return indexOfElement(indexable, null, 0);
    }
}
