package containers;

public abstract class Indexables {
    /**
     * Binary search over the first size entries of a sorted array. Returns the index of value, or
     * ~insertionPoint when it is absent. Only entries below size are read, so a size larger than
     * the array throws ArrayIndexOutOfBoundsException.
     */
    public static int binarySearch(int[] array, int size, int value) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else if (midValue > value) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return ~low;
    }
}
