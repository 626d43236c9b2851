package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Named by IBusinessTransactionRegistry, which no job calls.
 */
public class BTInfo {
}
