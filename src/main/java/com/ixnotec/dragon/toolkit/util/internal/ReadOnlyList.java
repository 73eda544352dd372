/*
 * Reads come from a private copy made at construction, so later changes to the source list or
 * array never show. Writes fall to AbstractList, which throws UnsupportedOperationException.
 */
package com.ixnotec.dragon.toolkit.util.internal;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An unmodifiable list holding a copy of the given elements.
 */
public class ReadOnlyList<T> extends AbstractList<T> {
    private final List<T> _items;

    public ReadOnlyList() {
        _items = new ArrayList<T>();
    }

    public ReadOnlyList(List<? extends T> items) {
        _items = new ArrayList<T>(items);
    }

    @SafeVarargs
    public ReadOnlyList(T... items) {
        // Arrays.asList only wraps the caller's array, so it is copied to detach it.
        _items = new ArrayList<T>(Arrays.asList(items));
    }

    @Override
    public T get(int index) {
        return _items.get(index);
    }

    @Override
    public int size() {
        return _items.size();
    }
}
