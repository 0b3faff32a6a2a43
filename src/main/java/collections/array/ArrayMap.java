package collections.array;

/**
 * Int keys kept sorted for binary search, with the value for each key at the same index.
 * A removed value is replaced by ArrayMapKt.tombstone and garbage is set until removeDeleted runs.
 */
public class ArrayMap {
    public int[] keys = new int[0];
    public Object[] values = new Object[0];
    public int size;
    public boolean garbage;
}
