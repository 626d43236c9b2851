package com.fenvetra.ee.agent.util.javalang;

/**
 * Named by IBusinessTransactionRegistry.getKnownTransactions, which nothing calls yet.
 */
public class ADLong {
}
