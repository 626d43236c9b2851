package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;

/**
 * Instruments the application's classes with the rules of a rule set, and takes them out again.
 */
public interface IBCIEngineService {

    /**
     * Instruments the classes already loaded and those loaded later. A set already applied is left
     * as it is.
     */
    void applyRuleSet(RuleSet ruleSet) throws UnableToRetransformException;

    /**
     * Stops the set's interceptors and restores the classes it instrumented. A set not applied is
     * left as it is.
     */
    void unapplyRuleSet(RuleSet ruleSet) throws UnableToRetransformException;

    TransformationRuleEngine getTransformationRuleEngine();
}
