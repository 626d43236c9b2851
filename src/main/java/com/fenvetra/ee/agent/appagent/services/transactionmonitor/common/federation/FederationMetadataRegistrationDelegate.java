package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation;

/**
 * Named by IBusinessTransactionRegistry, which no job calls.
 */
public interface FederationMetadataRegistrationDelegate {
}
