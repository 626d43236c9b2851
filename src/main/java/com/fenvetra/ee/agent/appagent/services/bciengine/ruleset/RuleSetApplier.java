/*
 * Wraps one fixed rule set for an owner that wants failures logged rather than thrown. Success is
 * logged at info level, and a failure through UnableToRetransformException.sendError.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Applies and unapplies one rule set; a failure is logged to the owner's logger, never thrown.
 */
public class RuleSetApplier {

    private final IADLogger logger;
    private final IBCIEngineService bciEngine;
    private final RuleSet ruleSet;

    public RuleSetApplier(IADLogger logger, IBCIEngineService bciEngine, RuleSet ruleSet) {
        this.logger = logger;
        this.bciEngine = bciEngine;
        this.ruleSet = ruleSet;
    }

    public void applyRules() {
        try {
            bciEngine.applyRuleSet(ruleSet);
            logger.info("Applied rule set " + ruleSet.getName());
        } catch (UnableToRetransformException e) {
            // For set X, the logged message reads "Unable to retransform classes in applying X:
            // rule set X, classes [...]".
            e.sendError(logger, "applying " + ruleSet.getName());
        }
    }

    public void unapplyRules() {
        try {
            bciEngine.unapplyRuleSet(ruleSet);
            logger.info("Unapplied rule set " + ruleSet.getName());
        } catch (UnableToRetransformException e) {
            e.sendError(logger, "unapplying " + ruleSet.getName());
        }
    }
}
