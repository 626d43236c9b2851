package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.MetricAggregatorRegistry;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports the OpenAI calls to metric aggregators that the metric upload sends: "OpenAI|<name>"
 * for all models together and "OpenAI|<model>|<name>" for one model. Nothing is reported while
 * the metrics are turned off (node property enable-openai-metrics).
 */
@Singleton
public class OpenAIMetricsReporter {

    static final String PREFIX = "OpenAI|";
    static final String TOKENS = "Tokens";
    static final String COST = "Cost";
    static final String FLAGGED_CALLS = "Flagged Calls";
    static final String FLAGGED_CATEGORIES = "Flagged Categories|";

    private final MetricAggregatorRegistry registry;
    private volatile boolean enabled;

    @Inject
    public OpenAIMetricsReporter(MetricAggregatorRegistry registry) {
        this.registry = registry;
    }

    public void updateMetricsConfiguration(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * One call with its total tokens and cost; an unknown cost (-1) stays out of the all-models
     * cost.
     */
    public void reportOpenAIMetrics(String model, Long totalTokens, Long cost, boolean reportPerModelMetrics) {
        if (!enabled) {
            return;
        }
        report(PREFIX + BusinessTransactionMetrics.CALLS_COUNTER_NAME, 1);
        report(PREFIX + TOKENS, totalTokens);
        if (cost >= 0) {
            report(PREFIX + COST, cost);
        }
        if (reportPerModelMetrics) {
            String modelPrefix = PREFIX + model + "|";
            report(modelPrefix + BusinessTransactionMetrics.CALLS_COUNTER_NAME, 1);
            report(modelPrefix + TOKENS, totalTokens);
            report(modelPrefix + COST, cost);
        }
    }

    /**
     * One moderation result: a call, and when flagged, a flagged call and each flagged category.
     */
    public void reportModerationsMetrics(String model, boolean flagged, Set<String> categories) {
        if (!enabled) {
            return;
        }
        String modelPrefix = PREFIX + model + "|";
        report(modelPrefix + BusinessTransactionMetrics.CALLS_COUNTER_NAME, 1);
        if (flagged) {
            report(modelPrefix + FLAGGED_CALLS, 1);
        }
        for (String category : categories) {
            report(modelPrefix + FLAGGED_CATEGORIES + category, 1);
        }
    }

    public void reportOpenAIErrorMetrics(String model, boolean reportPerModelMetrics) {
        if (!enabled) {
            return;
        }
        report(PREFIX + BusinessTransactionMetrics.ERRORS_COUNTER_NAME, 1);
        if (reportPerModelMetrics) {
            report(PREFIX + model + "|" + BusinessTransactionMetrics.ERRORS_COUNTER_NAME, 1);
        }
    }

    private void report(String name, long value) {
        registry.getAggregator(name).report(value);
    }
}
