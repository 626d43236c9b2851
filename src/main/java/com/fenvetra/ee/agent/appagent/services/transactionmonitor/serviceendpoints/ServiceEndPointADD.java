package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

/**
 * Named by the service end point stack of IBTContext, which nothing calls yet.
 */
public class ServiceEndPointADD {
}
