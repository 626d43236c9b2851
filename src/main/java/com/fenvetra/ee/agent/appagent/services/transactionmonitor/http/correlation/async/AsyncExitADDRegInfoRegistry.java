/*
 * Each info is created once for each registry, so every caller of a getter on the same registry
 * gets the same object, and the registrar uses that object's getName as its key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;

/**
 * The asynchronous exit points, one field and getter each.
 */
public class AsyncExitADDRegInfoRegistry {

    private final ADDRegistrationInfo jerseyAddRegInfo = new ADDRegistrationInfo("Jersey Async Client");
    private final ADDRegistrationInfo vertxDBAddRegInfo = new ADDRegistrationInfo("Vertx DB Client");
    private final ADDRegistrationInfo quarkusAddRegInfo = new ADDRegistrationInfo("Quarkus Rest Client");

    public ADDRegistrationInfo getJerseyAddRegInfo() {
        return jerseyAddRegInfo;
    }

    public ADDRegistrationInfo getVertxDBAddRegInfo() {
        return vertxDBAddRegInfo;
    }

    public ADDRegistrationInfo getQuarkusAddRegInfo() {
        return quarkusAddRegInfo;
    }
}
