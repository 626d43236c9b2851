package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fenvetra.ee.metrics.MetricAggregator;
import com.fenvetra.ee.metrics.MetricAggregatorRegistry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The Spring Actuator metrics, one aggregator per metric name and statistic, uploaded with the
 * agent's other metrics as "Spring Actuator|{name}|{statistic}", e.g.
 * "Spring Actuator|jvm.memory.used|VALUE".
 */
@Singleton
public class SpringActuatorMetricReporter {

    public static final String SPRING_ACTUATOR_PREFIX = "Spring Actuator|";

    private final MetricAggregatorRegistry registry;
    private final ConcurrentMap<String, MetricAggregator> aggregators = new ConcurrentHashMap<String, MetricAggregator>();

    @Inject
    public SpringActuatorMetricReporter(MetricAggregatorRegistry registry) {
        this.registry = registry;
    }

    public MetricAggregator getMetricAggregator(String metricName, String statistic) {
        return aggregators.computeIfAbsent(metricName + "|" + statistic,
                key -> registry.getAggregator(SPRING_ACTUATOR_PREFIX + key));
    }

    /**
     * Forgets the aggregators handed out.
     */
    public void clean() {
        aggregators.clear();
    }
}
