package com.fenvetra.ee.transactiondefinition.config.xml;

import org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.transactiondefinition.config.xml.boot.TagNames;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriter;

public abstract class AMatchRuleParser implements TagNames {

	/**
	 * Get the enabled flag.
	 * 
	 * @param ruleElement
	 *            the element containing the enabled flag
	 * @return the flag
	 */
	public static boolean parseEnabledFlag(Element ruleElement) {
		String enabledString = XMLParseUtility.getTextForTagForElement(ruleElement, ENABLED);
		// A missing ENABLED tag means enabled; any other text than "true", ignoring case, means
		// disabled.
		return enabledString == null ? true : Boolean.parseBoolean(enabledString);
	}

	/**
	 * Get the priority flag.
	 * 
	 * @param ruleElement
	 *            the element containing the priority flag
	 * @return the flag
	 */
	public static int parsePriorityFlag(Element ruleElement) {
		String priorityString = XMLParseUtility.getTextForTagForElement(ruleElement, PRIORITY);
		// A missing PRIORITY tag gives 0, and 0 is also the fallback handed to the parse for text
		// that is not a number.
		return priorityString == null ? 0 : StringOperations
				.safeParseInteger(priorityString, 0);
	}

	public static boolean parseExcluded(Element ruleElement) {
		String excluded = XMLParseUtility.getTextForTagForElement(ruleElement, EXCLUDED);
		// A missing EXCLUDED tag means the rule is not excluded.
		return excluded == null ? false : StringOperations
				.safeParseBoolean(excluded, false);
	}

	public static void parseCommon(Element ruleElement, IMatchPointRule rule) {
		rule.setEnabled(parseEnabledFlag(ruleElement));
		rule.setPriority(parsePriorityFlag(ruleElement));
		rule.setRuleId(parseRuleId(ruleElement));
		rule.setExcluded(parseExcluded(ruleElement));
	}

	/**
	 * Unlike toXML, this always writes RULE_ID, so a null id is stored as the text "null".
	 */
	public static void writeCommon(XMLWriter writer, Element ruleElement,
			IMatchPointRule rule) {

		writer.addTextNode(ruleElement, ENABLED, String.valueOf(rule.isEnabled()));
		writer.addTextNode(ruleElement, PRIORITY, String.valueOf(rule.getPriority()));
		writer.addTextNode(ruleElement, RULE_ID, String.valueOf(rule.getRuleId()));
		writer.addTextNode(ruleElement, EXCLUDED, String.valueOf(rule.isExcluded()));

	}

	public static String parseRuleId(Element ruleElement) {
		// Returns the tag text as stored, so the literal NULL marker comes back as "null".
		return XMLParseUtility.getTextForTagForElement(ruleElement, RULE_ID);
	}
}
