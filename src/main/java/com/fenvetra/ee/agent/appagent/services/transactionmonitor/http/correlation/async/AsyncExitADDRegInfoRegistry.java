package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;

/**
 * The asynchronous exit points, one field and getter each.
 */
public class AsyncExitADDRegInfoRegistry {

    private final ADDRegistrationInfo jerseyAddRegInfo = new ADDRegistrationInfo("Jersey Async Client");

    public ADDRegistrationInfo getJerseyAddRegInfo() {
        return jerseyAddRegInfo;
    }
}
