package com.fenvetra.ee.agent.appagent.services.analytics;

/**
 * Named by IBTContext.getAnalyticsAutoDataCollector, which nothing calls yet.
 */
public interface IAnalyticsAutoDataCollector {
}
