package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * Named by IBusinessTransactionRegistry, which nothing calls yet.
 */
public class BackendRegistrationDelegate {
}
