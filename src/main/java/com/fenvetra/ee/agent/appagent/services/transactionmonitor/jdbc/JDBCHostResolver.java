package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;

/**
 * Names database backends: the value of each naming option of the JDBC discovery configuration
 * (HOST, PORT, DATABASE, VENDOR, VERSION) from the exit call, and the display name
 * database-host-vendor-version, empty parts left out.
 */
public class JDBCHostResolver {

    private static final String DELIMITER = "-";

    private static final JDBCHostResolver instance = new JDBCHostResolver();

    public static JDBCHostResolver getInstance() {
        return instance;
    }

    private JDBCHostResolver() {
    }

    /**
     * The exit call's value of the option; null for an option it has no value for.
     */
    public String getRuntimeValueHelper(BackendIdentityHelper.AgentBackendIdentityOption bio, JDBCCurrentExitCall exitCall,
                                        Object invokedObject) {
        switch (bio.getName()) {
            case "HOST":
                return exitCall.getHost();
            case "PORT":
                return exitCall.getPort();
            case "DATABASE":
                return exitCall.getDatabase();
            case "VENDOR":
                return exitCall.getVendor();
            case "VERSION":
                return exitCall.getVersion();
            default:
                return null;
        }
    }

    public String getDisplayName(String schema, String vendor, String host, String majorVersion) {
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{schema, host, vendor, majorVersion}) {
            if (part != null && !part.isEmpty()) {
                name.append(name.length() == 0 ? "" : DELIMITER).append(part);
            }
        }
        return name.length() == 0 ? null : name.toString();
    }

    public String getUserFriendlyBackendNameDelimiter() {
        return DELIMITER;
    }
}
