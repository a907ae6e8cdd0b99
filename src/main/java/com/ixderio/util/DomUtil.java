package com.ixderio.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Walks DOM elements, skipping text, comments and other non-element nodes.
 */
public class DomUtil
{
	/**
	 * @return the first child element of theParent, or null.
	 */
	public static Element getFirstChildElement(Node theParent)
	{
		return nextElement(theParent.getFirstChild());
	}

	/**
	 * @return the next sibling element of theElement, or null.
	 */
	public static Element getNextElement(Node theElement)
	{
		return nextElement(theElement.getNextSibling());
	}

	/**
	 * @return the text content of theElement, trimmed.
	 */
	public static String getContentValue(Element theElement)
	{
		String aText = theElement.getTextContent();
		return aText == null ? null : aText.trim();
	}

	private static Element nextElement(Node theNode)
	{
		while (theNode != null && theNode.getNodeType() != Node.ELEMENT_NODE)
			theNode = theNode.getNextSibling();
		return (Element) theNode;
	}
}
