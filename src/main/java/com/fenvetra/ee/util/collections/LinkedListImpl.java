/*
 * A LinkedList subclass that adds nothing and behaves exactly like LinkedList.
 */
package com.fenvetra.ee.util.collections;

import java.util.LinkedList;

public class LinkedListImpl<T> extends LinkedList<T> {
}
