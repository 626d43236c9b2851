package com.fenvetra.ee.metrics;

/**
 * The metrics of one business transaction (or backend): calls, response time and errors, and the
 * PHP agents' request memory. Each is the aggregator named "{prefix}|{counter name}".
 */
public class BusinessTransactionMetrics {

    public static final String BUSINESS_TRANSACTIONS_PREFIX = "Business Transactions|";
    public static final String BACKENDS_PREFIX = "Backends|";

    public static final String CALLS_COUNTER_NAME = "Calls per Minute";
    public static final String RESPONSE_TIME_COUNTER_NAME = "Average Response Time (ms)";
    public static final String ERRORS_COUNTER_NAME = "Errors per Minute";
    public static final String PHP_MAX_REQUEST_MEMORY_SIZE_COUNTER_NAME = "PHP Max Request Memory Size";

    private final MetricAggregator callsAggregator;
    private final MetricAggregator responseTimeAggregator;
    private final MetricAggregator errorsAggregator;
    private final MetricAggregatorRegistry registry;
    private final String prefix;

    /**
     * prefix is the metric path of the transaction or backend, e.g. "Business Transactions|/orders".
     */
    public BusinessTransactionMetrics(MetricAggregatorRegistry registry, String prefix) {
        this.registry = registry;
        this.prefix = prefix;
        this.callsAggregator = registry.getAggregator(prefix + "|" + CALLS_COUNTER_NAME);
        this.responseTimeAggregator = registry.getAggregator(prefix + "|" + RESPONSE_TIME_COUNTER_NAME);
        this.errorsAggregator = registry.getAggregator(prefix + "|" + ERRORS_COUNTER_NAME);
    }

    public void reportCall() {
        callsAggregator.report(1);
    }

    public void reportResponseTime(long timeTakenInMillis, boolean error) {
        responseTimeAggregator.report(timeTakenInMillis);
        if (error) {
            errorsAggregator.report(1);
        }
    }

    public MetricAggregator getPhpMaxMemorySizeAggregator() {
        return registry.getAggregator(prefix + "|" + PHP_MAX_REQUEST_MEMORY_SIZE_COUNTER_NAME);
    }
}
