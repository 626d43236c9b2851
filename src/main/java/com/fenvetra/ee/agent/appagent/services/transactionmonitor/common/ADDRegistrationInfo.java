package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * An asynchronous exit point, by the name it is registered under with the controller.
 */
public class ADDRegistrationInfo {

    private final String name;

    public ADDRegistrationInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
