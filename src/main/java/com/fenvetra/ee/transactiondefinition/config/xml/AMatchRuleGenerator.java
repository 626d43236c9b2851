package com.fenvetra.ee.transactiondefinition.config.xml;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.transactiondefinition.config.xml.boot.TagNames;
import com.fenvetra.ee.util.xml.XMLWriter;

/**
 * Writes the fields every match rule shares; subclasses name the element and append their own
 * detail.
 */
public abstract class AMatchRuleGenerator implements TagNames,
		IMatchPointRuleGenerator {
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleGenerator#toXML(com.fenvetra
	 * .ee.controller.api.dto.transactionmonitor.transactiondefinition.
	 * IMatchPointRule)
	 */
	@Override
	public Element toXML(IMatchPointRule rule)
			throws ParserConfigurationException {
		XMLWriter writer = new XMLWriter();
		// A null id becomes the text "null" here, never a null reference, so the check below tests
		// for that text.
		String ruleId = String.valueOf(rule.getRuleId());

		Element element = writer.createElement(getMatchRuleTagName());
		writer.addTextNode(element, ENABLED, String.valueOf(rule.isEnabled()));
		writer.addTextNode(element, PRIORITY, String.valueOf(rule.getPriority()));
		// A rule with no id gets no RULE_ID child instead of one holding the literal "null".
		if(ruleId != null && !ruleId.equals(NULL)) {
			writer.addTextNode(element, RULE_ID, ruleId);
		}
		writer.addTextNode(element, EXCLUDED, String.valueOf(rule.isExcluded()));
		// Subclass detail is appended after the common children, so they always come first in the
		// element.
		addMatchRuleDetail(writer, element, rule);
		return element;

	}

	@Override
	public abstract String getMatchRuleTagName();

	/**
	 * Add the detail part of the match rule.
	 * 
	 * @param writer
	 *            the writer
	 * @param matchRule
	 *            the element we create
	 * @param rule
	 *            the rule to add
	 * @return the created element
	 * @throws ParserConfigurationException
	 */
	public abstract Element addMatchRuleDetail(XMLWriter writer,
			Element matchRule, IMatchPointRule rule)
			throws ParserConfigurationException;

}
