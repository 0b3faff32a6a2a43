package collections.array;

/**
 * Elements with their hashes: hashes kept sorted, the element for each hash at the same index in
 * array. Only the first size entries are in use.
 */
public class ArraySet {
    public int[] hashes = new int[0];
    public Object[] array = new Object[0];
    public int size;

    public int[] getHashes() {
        return hashes;
    }

    public void setHashes(int[] hashes) {
        this.hashes = hashes;
    }

    public Object[] getArray() {
        return array;
    }

    public void setArray(Object[] array) {
        this.array = array;
    }

    public int getSize() {
        return size;
    }
}
