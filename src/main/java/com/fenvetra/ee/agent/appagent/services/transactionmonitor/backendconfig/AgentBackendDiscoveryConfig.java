/*
 * Pairs one exit point type with the ordered naming options that identify its backends. Both are
 * fixed at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * How the backends of one exit point type are told apart: the properties that name them.
 */
public class AgentBackendDiscoveryConfig {

    private final TransactionExitPointType exitPointType;
    /**
     * The array is returned as stored, not copied. Changing an element changes it for every holder
     * of this config.
     */
    private final BackendIdentityHelper.AgentBackendIdentityOption[] namingOptions;

    public AgentBackendDiscoveryConfig(TransactionExitPointType exitPointType,
                                       BackendIdentityHelper.AgentBackendIdentityOption[] namingOptions) {
        this.exitPointType = exitPointType;
        this.namingOptions = namingOptions;
    }

    public TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    public BackendIdentityHelper.AgentBackendIdentityOption[] getNamingOptions() {
        return namingOptions;
    }
}
