package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * The fields every match rule shares, as written to and read from XML.
 */
public interface IMatchPointRule {

	boolean isEnabled();

	void setEnabled(boolean enabled);

	int getPriority();

	void setPriority(int priority);

	String getRuleId();

	void setRuleId(String ruleId);

	boolean isExcluded();

	void setExcluded(boolean excluded);
}
