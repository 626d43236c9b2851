package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

import java.util.Map;

/**
 * What identifies a backend: its naming options, and its name made from their values.
 */
public class BackendIdentityHelper {

    /**
     * One property that identifies a backend, such as HOST or PORT.
     */
    public static class AgentBackendIdentityOption {
        private final String name;

        public AgentBackendIdentityOption(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The non-empty values in the properties' order, joined by the delimiter; null when all are
     * empty.
     */
    public static String getDisplayName(Map<String, String> identifyingProperties, String delimiter) {
        StringBuilder name = new StringBuilder();
        for (String value : identifyingProperties.values()) {
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (name.length() > 0) {
                name.append(delimiter);
            }
            name.append(value);
        }
        return name.length() == 0 ? null : name.toString();
    }
}
