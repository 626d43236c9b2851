package com.fenvetra.ee.util.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds elements in one new DOM document.
 */
public class XMLWriter {

	private final Document document;

	public XMLWriter() throws ParserConfigurationException {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	/**
	 * The element belongs to this writer's document but is not attached to it.
	 */
	public Element createElement(String tagName) {
		return document.createElement(tagName);
	}

	/**
	 * Appends {@code <tagName>text</tagName>} as the last child of parent.
	 */
	public void addTextNode(Element parent, String tagName, String text) {
		Element child = parent.getOwnerDocument().createElement(tagName);
		child.appendChild(parent.getOwnerDocument().createTextNode(text));
		parent.appendChild(child);
	}
}
