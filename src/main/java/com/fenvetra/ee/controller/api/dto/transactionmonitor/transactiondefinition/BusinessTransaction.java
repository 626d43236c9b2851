package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Named by IBusinessTransactionRegistry, which nothing calls yet.
 */
public class BusinessTransaction {
}
