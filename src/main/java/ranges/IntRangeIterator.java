/*
 * Walks an integer progression one value at a time without building a collection. The constructor
 * decides emptiness from the sign of step and the order of first and last. nextInt returns the
 * current value and advances by step until it returns last, after which hasNext is false.
 */
package ranges;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

/**
 * Iterates from a first to a last value by a fixed step.
 */
public final class IntRangeIterator extends IntIterator {
    public final int step;
    public final int last;
    public boolean hasPending;
    public int next;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        boolean hasElements = false;
        if (this.step > 0) {
            if (first <= last) {
                hasElements = true;
            }
        } else if (first >= last) {
            hasElements = true;
        }
        this.hasPending = hasElements;
        this.next = !hasElements ? this.last : first;
    }

    @Override
    public boolean hasNext() {
        return this.hasPending;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Stopping relies on equality, so last must be first plus an exact multiple of step;
        // returning last clears hasPending, and any further call throws.
        if (value == this.last) {
            if (!this.hasPending) {
                throw new NoSuchElementException();
            }
            this.hasPending = false;
        } else {
            this.next += this.step;
        }
        return value;
    }
}
