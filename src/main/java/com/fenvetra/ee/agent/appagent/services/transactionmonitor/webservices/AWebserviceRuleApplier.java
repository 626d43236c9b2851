package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Base of the rule appliers of web service frameworks, which apply their rules through the BCI
 * engine.
 */
public abstract class AWebserviceRuleApplier {

    protected AWebserviceRuleApplier(IBCIEngineService bciEngineService) {
    }

    protected abstract IADLogger getLogger();
}
