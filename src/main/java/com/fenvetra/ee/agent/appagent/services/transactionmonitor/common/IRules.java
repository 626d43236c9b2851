package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;

/**
 * Builds the rule set of one framework.
 */
public interface IRules {

    RuleSet getRuleSet();
}
