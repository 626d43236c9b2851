package com.fenvetra.ee.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named metric: the count, sum, minimum and maximum of the values reported to it since it was
 * last collected.
 */
public class MetricAggregator {

    private final String name;
    private long count;
    private long sum;
    private long min;
    private long max;

    public MetricAggregator(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized void report(long value) {
        if (count == 0) {
            min = value;
            max = value;
        } else {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        count++;
        sum += value;
    }

    /**
     * The values since the last collection as name, count, sum, min and max, and starts again from
     * none; null when nothing was reported.
     */
    public synchronized Map<String, Object> collectAndReset() {
        if (count == 0) {
            return null;
        }
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("name", name);
        values.put("count", count);
        values.put("sum", sum);
        values.put("min", min);
        values.put("max", max);
        count = 0;
        sum = 0;
        min = 0;
        max = 0;
        return values;
    }
}
