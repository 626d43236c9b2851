package com.fenvetra.ee.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Every metric aggregator of the agent (business transactions, backends, reporters), by name.
 */
@Singleton
public class MetricAggregatorRegistry {

    private final ConcurrentMap<String, MetricAggregator> aggregators = new ConcurrentHashMap<String, MetricAggregator>();

    @Inject
    public MetricAggregatorRegistry() {
    }

    /**
     * The aggregator of that name, made on first use.
     */
    public MetricAggregator getAggregator(String name) {
        MetricAggregator aggregator = aggregators.get(name);
        if (aggregator == null) {
            MetricAggregator made = new MetricAggregator(name);
            aggregator = aggregators.putIfAbsent(name, made);
            if (aggregator == null) {
                aggregator = made;
            }
        }
        return aggregator;
    }

    /**
     * The values of each aggregator that had any since the last collection, which starts each
     * one again.
     */
    public List<Map<String, Object>> collectAndReset() {
        List<Map<String, Object>> metrics = new ArrayList<Map<String, Object>>();
        for (MetricAggregator aggregator : aggregators.values()) {
            Map<String, Object> values = aggregator.collectAndReset();
            if (values != null) {
                metrics.add(values);
            }
        }
        return metrics;
    }
}
