/*
 * A base iterator over positions 0 to size-1 that hands reads and removals to subclasses through
 * elementAt and removeAt. remove steps both index and size back by one, so iteration resumes at
 * the element that shifted into the removed slot. Only one removal is allowed after each next().
 */
package collections.array;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

public abstract class IndexIterator implements Iterator, KMappedMarker {
    public boolean canRemove;
    public int index;
    public int size;
    public IndexIterator(int size) { this.size = size; }

    public abstract Object elementAt(int index);
    @Override public boolean hasNext() { return index < size; }

    @Override public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        Object elementAt = elementAt(index);
        index++;
        canRemove = true;
        return elementAt;
    }

    public abstract void removeAt(int index);
    @Override public void remove() {
        if (!canRemove) throw new IllegalStateException("Call next() before removing an element.");
        removeAt(--index);
        size--;
        canRemove = false;
    }
}
