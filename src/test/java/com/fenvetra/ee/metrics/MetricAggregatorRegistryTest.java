package com.fenvetra.ee.metrics;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class MetricAggregatorRegistryTest {

    @Test
    void aggregatorsKeepCountSumMinAndMaxUntilCollectedAndOnlyThoseWithValuesAreCollected() {
        MetricAggregatorRegistry registry = new MetricAggregatorRegistry();
        BusinessTransactionMetrics metrics = new BusinessTransactionMetrics(registry, "Business Transactions|/cart");
        metrics.reportCall();
        metrics.reportResponseTime(30, false);
        metrics.reportCall();
        metrics.reportResponseTime(10, true);
        metrics.getPhpMaxMemorySizeAggregator().report(2048);

        List<Map<String, Object>> collected = registry.collectAndReset();
        Map<String, Object> responseTime = find(collected, "Business Transactions|/cart|Average Response Time (ms)");
        assertEquals(2L, responseTime.get("count"));
        assertEquals(40L, responseTime.get("sum"));
        assertEquals(10L, responseTime.get("min"));
        assertEquals(30L, responseTime.get("max"));
        assertEquals(2L, find(collected, "Business Transactions|/cart|Calls per Minute").get("count"));
        assertEquals(1L, find(collected, "Business Transactions|/cart|Errors per Minute").get("count"));
        assertEquals(2048L, find(collected, "Business Transactions|/cart|PHP Max Request Memory Size").get("max"));
        assertSame(registry.getAggregator("Business Transactions|/cart|Calls per Minute"),
                registry.getAggregator("Business Transactions|/cart|Calls per Minute"));

        assertTrue(registry.collectAndReset().isEmpty(), "collecting starts every aggregator again");
        metrics.reportResponseTime(5, false);
        Map<String, Object> next = registry.collectAndReset().get(0);
        assertEquals(5L, next.get("min"));
        assertEquals(5L, next.get("max"));
    }

    private static Map<String, Object> find(List<Map<String, Object>> metrics, String name) {
        for (Map<String, Object> metric : metrics) {
            if (name.equals(metric.get("name"))) {
                return metric;
            }
        }
        throw new AssertionError("no metric " + name + " in " + metrics);
    }
}
