package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Named by IBusinessTransactionRegistry, which no job calls.
 */
public class DiscoveryNamingConfig {
}
