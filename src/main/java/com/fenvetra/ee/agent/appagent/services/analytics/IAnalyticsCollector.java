package com.fenvetra.ee.agent.appagent.services.analytics;

/**
 * Named by IBTContext.getAnalyticsCollector and setAnalyticsCollector, which nothing calls yet.
 */
public interface IAnalyticsCollector {
}
