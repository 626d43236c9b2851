package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * An asynchronous exit point as registered with the controller, by its name.
 */
public class ADDRegistrationInfo {

    private final String name;

    public ADDRegistrationInfo(String name) {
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
