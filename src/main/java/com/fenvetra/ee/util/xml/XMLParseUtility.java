package com.fenvetra.ee.util.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLParseUtility {

	/**
	 * The text of the first direct child element named tagName, or null when there is none.
	 */
	public static String getTextForTagForElement(Element element, String tagName) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName())) {
				return child.getTextContent();
			}
		}
		return null;
	}
}
