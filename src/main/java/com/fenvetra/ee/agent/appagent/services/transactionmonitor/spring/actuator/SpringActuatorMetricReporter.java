package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fenvetra.ee.metrics.MetricAggregator;
import com.fenvetra.ee.metrics.MetricAggregatorRegistry;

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

    @Inject
    public SpringActuatorMetricReporter(MetricAggregatorRegistry registry) {
        this.registry = registry;
    }

    public MetricAggregator getMetricAggregator(String metricName, String statistic) {
        return registry.getAggregator(SPRING_ACTUATOR_PREFIX + metricName + "|" + statistic);
    }

    /**
     * Holds nothing of its own: the registry keeps the aggregators.
     */
    public void clean() {
    }
}
