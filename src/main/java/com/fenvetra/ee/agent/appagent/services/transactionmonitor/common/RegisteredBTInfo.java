package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Named by IBusinessTransactionRegistry, which nothing calls yet.
 */
public class RegisteredBTInfo {
}
