package com.fenvetra.ee.agent.util.collection;

import com.fenvetra.ee.util.javaspecific.collections.ADImmutableObjectList;

import java.util.Collections;

public class AgentCollectionHelper {

    private static final ADImmutableObjectList<Object> EMPTY_LIST = new ADImmutableObjectList<Object>(Collections.emptyList());

    /**
     * One shared instance; it cannot be changed, so it can be shared.
     */
    @SuppressWarnings("unchecked")
    public static <T> ADImmutableObjectList<T> emptyList() {
        return (ADImmutableObjectList<T>) (ADImmutableObjectList<?>) EMPTY_LIST;
    }
}
