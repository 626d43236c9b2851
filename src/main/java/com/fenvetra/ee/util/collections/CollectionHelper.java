package com.fenvetra.ee.util.collections;

import java.util.Arrays;
import java.util.Collection;

public class CollectionHelper {

    /**
     * Fills the given array when it is large enough, else a new one of its type.
     */
    public static Object[] collectionToArray(Collection<?> collection, Object[] array) {
        return collection.toArray(array);
    }

    /**
     * "[a, b]" from the elements' toString.
     */
    public static String arrayToString(Object[] array) {
        return Arrays.toString(array);
    }
}
