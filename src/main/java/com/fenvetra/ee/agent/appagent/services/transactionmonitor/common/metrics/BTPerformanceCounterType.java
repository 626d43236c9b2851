package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The counters of a business transaction; BusinessTransactionMetrics names each.
 */
public enum BTPerformanceCounterType {
    CALLS,
    RESPONSE_TIME,
    ERRORS,
    PHP_MAX_REQUEST_MEMORY_SIZE
}
