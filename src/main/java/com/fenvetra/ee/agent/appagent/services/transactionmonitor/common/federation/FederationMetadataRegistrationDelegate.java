package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation;

/**
 * Named by IBusinessTransactionRegistry, which nothing calls yet.
 */
public interface FederationMetadataRegistrationDelegate {
}
