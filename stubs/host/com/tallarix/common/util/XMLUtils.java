/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XMLUtils {

	private XMLUtils() {
	}

	/**
	 * @return the element's own text and CDATA children joined
	 */
	public static String getSimpleTextContent(Element element) {
		StringBuilder text = new StringBuilder();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		return text.toString();
	}
}
