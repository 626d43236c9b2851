package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Marks a request that came from another application: the calling application and its business
 * transaction.
 */
public class CrossAppBreadCrumb {

    private final String callerApplicationName;
    private final String callerBTName;

    public CrossAppBreadCrumb(String callerApplicationName, String callerBTName) {
        this.callerApplicationName = callerApplicationName;
        this.callerBTName = callerBTName;
    }

    public String getCallerApplicationName() {
        return callerApplicationName;
    }

    @Override
    public String toString() {
        return callerApplicationName + "/" + callerBTName;
    }
}
