/*
 * An immutable description of a resolved backend. TransactionMonitor.reportExitCall builds the
 * metric prefix from the exit point type and display name only, so calls that share both share
 * metrics whatever their identifying properties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.Map;

/**
 * The backend an exit call went to, as its resolver named it: type, display name and identifying
 * properties.
 */
public class ExitCallInfo {

    private final TransactionExitPointType exitPointType;
    private final String displayName;
    private final Map<String, String> identifyingProperties;

    public ExitCallInfo(TransactionExitPointType exitPointType, String displayName, Map<String, String> identifyingProperties) {
        this.exitPointType = exitPointType;
        this.displayName = displayName;
        // A null map becomes an empty map, so callers never need a null check. Otherwise this is a
        // read-only view of the given map, not a copy.
        this.identifyingProperties = identifyingProperties == null
                ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(identifyingProperties);
    }

    public TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Map<String, String> getIdentifyingProperties() {
        return identifyingProperties;
    }

    @Override
    public String toString() {
        // For example "HTTP:inventory" when those are the type and display name.
        return exitPointType + ":" + displayName;
    }
}
