/*
 * Immutable name/value pair, built singly or one per entry of a string map, and printed as
 * name=value.
 */
package com.fenvetra.ee.controller.api.dto;

import java.util.Map;

public class NameValuePair {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * One pair per map entry, in the map's iteration order.
     */
    public static NameValuePair[] convertMap(Map<String, String> map) {
        // Sized from map.size() up front, so the loop fills every slot once; a two-entry map gives
        // pairs[0] and pairs[1].
        NameValuePair[] pairs = new NameValuePair[map.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            pairs[i++] = new NameValuePair(entry.getKey(), entry.getValue());
        }
        return pairs;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null name or value prints as "null", e.g. "q=null".
        return name + "=" + value;
    }
}
