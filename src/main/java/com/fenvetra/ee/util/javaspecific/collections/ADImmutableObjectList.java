package com.fenvetra.ee.util.javaspecific.collections;

import java.util.AbstractList;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * A list whose elements are fixed when it is made; every change throws
 * UnsupportedOperationException.
 */
public class ADImmutableObjectList<T> extends AbstractList<T> implements RandomAccess {

    private final Object[] elements;

    public ADImmutableObjectList(Collection<? extends T> elements) {
        this.elements = elements.toArray();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get(int index) {
        return (T) elements[index];
    }

    @Override
    public int size() {
        return elements.length;
    }
}
