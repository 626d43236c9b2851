package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * Named by IBTContext.getLoggerContext, which nothing calls yet.
 */
public class RequestLogContext {
}
