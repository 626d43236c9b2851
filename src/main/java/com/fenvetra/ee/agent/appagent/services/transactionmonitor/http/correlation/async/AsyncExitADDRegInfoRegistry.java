package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The agent's asynchronous exit points, one registration info each, by its getter: a framework's
 * is one more field and getter.
 */
@Singleton
public class AsyncExitADDRegInfoRegistry {

    private final ADDRegistrationInfo jerseyAddRegInfo = new ADDRegistrationInfo("Jersey Async Client");
    private final ADDRegistrationInfo quarkusAddRegInfo = new ADDRegistrationInfo("Quarkus Rest Client");

    @Inject
    public AsyncExitADDRegInfoRegistry() {
    }

    public ADDRegistrationInfo getJerseyAddRegInfo() {
        return jerseyAddRegInfo;
    }

    public ADDRegistrationInfo getQuarkusAddRegInfo() {
        return quarkusAddRegInfo;
    }
}
