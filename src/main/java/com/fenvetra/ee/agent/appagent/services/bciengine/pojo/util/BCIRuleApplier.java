package com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Gathers rules one by one into a set that replaces the set this applier applied before:
 * startApplyingNewSet, applyInterceptor for each rule, finishApplyingNewSet.
 */
public class BCIRuleApplier {

    private final IADLogger logger;
    private final IBCIEngineService bciEngine;
    private Set<TransformationRule> pendingRules;
    private RuleSet appliedSet;

    public BCIRuleApplier(IADLogger logger, IBCIEngineService bciEngine) {
        this.logger = logger;
        this.bciEngine = bciEngine;
    }

    /**
     * Unapplies the set applied before, if any, and starts an empty one.
     */
    public synchronized void startApplyingNewSet() throws UnableToRetransformException {
        pendingRules = new HashSet<TransformationRule>();
        if (appliedSet != null) {
            RuleSet previous = appliedSet;
            appliedSet = null;
            bciEngine.unapplyRuleSet(previous);
        }
    }

    public synchronized void applyInterceptor(TransformationRule rule) {
        pendingRules.add(rule);
    }

    public synchronized void finishApplyingNewSet() throws UnableToRetransformException {
        RuleSet ruleSet = new RuleSet("BCIRuleApplier set", pendingRules);
        pendingRules = null;
        appliedSet = ruleSet;
        bciEngine.applyRuleSet(ruleSet);
        logger.info("Applied " + ruleSet.getRules().size() + " rules");
    }
}
