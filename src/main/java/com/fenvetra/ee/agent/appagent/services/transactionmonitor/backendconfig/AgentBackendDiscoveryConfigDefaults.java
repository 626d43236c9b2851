package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper.AgentBackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The backend discovery configuration used while the controller gives none: a JDBC backend is
 * named by host, port, database, vendor, version and URL; an HTTP backend by host and port.
 */
public class AgentBackendDiscoveryConfigDefaults {

    private static final AgentBackendDiscoveryConfig DEFAULT_JAVA_JDBC_CONFIG = new AgentBackendDiscoveryConfig(
            TransactionExitPointType.JDBC, options("HOST", "PORT", "DATABASE", "VENDOR", "VERSION", "URL"));

    private static final AgentBackendDiscoveryConfig DEFAULT_HTTP_CONFIG = new AgentBackendDiscoveryConfig(
            TransactionExitPointType.HTTP, options("HOST", "PORT"));

    public static AgentBackendDiscoveryConfig getDEFAULT_JAVA_JDBC_CONFIG() {
        return DEFAULT_JAVA_JDBC_CONFIG;
    }

    /**
     * The default of the exit point type: JDBC's or HTTP's; null for other types.
     */
    public static AgentBackendDiscoveryConfig getDefaultConfig(TransactionExitPointType exitPointType) {
        if (exitPointType == TransactionExitPointType.JDBC) {
            return DEFAULT_JAVA_JDBC_CONFIG;
        }
        if (exitPointType == TransactionExitPointType.HTTP) {
            return DEFAULT_HTTP_CONFIG;
        }
        return null;
    }

    private static AgentBackendIdentityOption[] options(String... names) {
        AgentBackendIdentityOption[] options = new AgentBackendIdentityOption[names.length];
        for (int i = 0; i < names.length; i++) {
            options[i] = new AgentBackendIdentityOption(names[i]);
        }
        return options;
    }
}
