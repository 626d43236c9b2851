/*
 * Holds the four fields that IMatchPointRule asks for as plain mutable properties. No setter
 * checks or changes the value it is given.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/**
 * A servlet match rule; named by the deferred naming state of IBTContext.
 */
public class ServletMatchRule implements IMatchPointRule {

    /**
     * A new rule starts enabled. Priority, rule id and excluded start at 0, null and false until
     * they are set.
     */
    private boolean enabled = true;
    private int priority;
    private String ruleId;
    private boolean excluded;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }
}
