/*
 * Read-only fixed-size List view over an array, with no copy. AbstractList supplies iteration, and
 * its mutators throw UnsupportedOperationException.
 */
package app.ui;

import java.util.AbstractList;
import java.util.RandomAccess;

final class ArrayBackedList<T> extends AbstractList<T> implements RandomAccess {

    private final T[] items;

    ArrayBackedList(T[] items) {
        this.items = items;
    }

    @Override
    public boolean contains(Object item) {
        for (T t : items) {
            // Matches by identity, so an equal but distinct object is not found.
            if(t == item) return true;
        }
        return false;
    }

    @Override
    public T get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
