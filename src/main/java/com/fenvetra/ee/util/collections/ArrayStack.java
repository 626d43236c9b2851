package com.fenvetra.ee.util.collections;

import java.util.ArrayList;

/**
 * A last-in first-out stack on an array; pop and peek of an empty stack give null. Holds the
 * service end points of a business transaction context (IBTContext.getServiceEndPoints).
 */
public class ArrayStack {

    private final ArrayList<Object> elements = new ArrayList<Object>();

    public void push(Object element) {
        elements.add(element);
    }

    public Object pop() {
        return elements.isEmpty() ? null : elements.remove(elements.size() - 1);
    }

    public Object peek() {
        return elements.isEmpty() ? null : elements.get(elements.size() - 1);
    }

    public int size() {
        return elements.size();
    }

    public void clear() {
        elements.clear();
    }
}
