/*
 * Converts one match rule into an XML DOM element. Building the element may throw
 * ParserConfigurationException when DOM parser setup fails.
 */
package com.fenvetra.ee.transactiondefinition.config.xml;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

public interface IMatchPointRuleGenerator {

	Element toXML(IMatchPointRule rule) throws ParserConfigurationException;

	String getMatchRuleTagName();
}
