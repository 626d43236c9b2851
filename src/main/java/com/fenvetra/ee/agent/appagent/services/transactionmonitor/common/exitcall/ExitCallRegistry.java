package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * Named by IBusinessTransactionRegistry, which no job calls.
 */
public class ExitCallRegistry {
}
