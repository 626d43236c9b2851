/*
 * Groups rules under a name used in log and error messages.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;

import java.util.Set;

/**
 * Rules that are applied and unapplied together.
 */
public class RuleSet {

    private final String name;
    private final Set<TransformationRule> rules;

    public RuleSet(String name, Set<TransformationRule> rules) {
        this.name = name;
        // The Set is kept as passed, not copied. BCIEngineService copies it when it applies the
        // set.
        this.rules = rules;
    }

    public String getName() {
        return name;
    }

    public Set<TransformationRule> getRules() {
        return rules;
    }

    @Override
    public String toString() {
        return name;
    }
}
