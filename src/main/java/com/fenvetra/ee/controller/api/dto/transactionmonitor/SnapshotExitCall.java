/*
 * Mutable bean for one exit call in a transaction snapshot, filled through setters and read
 * through matching getters. It checks nothing, so any String or array field may hold null and the
 * time may hold any long.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

/**
 * One exit call as a transaction snapshot shows it: the backend, what was sent (detail string and
 * properties), its time and its error.
 */
public class SnapshotExitCall {

    private String exitPointType;
    private String backendName;
    private String detailString;
    /**
     * Held by reference: setProperties keeps the caller's array and getProperties returns that
     * same array, such as one built by NameValuePair.convertMap.
     */
    private NameValuePair[] properties;
    /**
     * A primitive long, so it reads 0 rather than null until set.
     */
    private long timeTakenInMillis;
    private String errorDetails;

    public String getExitPointType() {
        return exitPointType;
    }

    public void setExitPointType(String exitPointType) {
        this.exitPointType = exitPointType;
    }

    public String getBackendName() {
        return backendName;
    }

    public void setBackendName(String backendName) {
        this.backendName = backendName;
    }

    public String getDetailString() {
        return detailString;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    public long getTimeTakenInMillis() {
        return timeTakenInMillis;
    }

    public void setTimeTakenInMillis(long timeTakenInMillis) {
        this.timeTakenInMillis = timeTakenInMillis;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }
}
