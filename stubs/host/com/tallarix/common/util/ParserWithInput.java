/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;

/**
 * An XML parser with the means to feed it text, and serializers, through DOM Load and Save.
 */
public class ParserWithInput {
	private final DOMImplementationLS ls;
	private final LSParser parser;

	private ParserWithInput(DOMImplementationLS ls) {
		this.ls = ls;
		parser = ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
	}

	public static ParserWithInput getParserWithInput() {
		try {
			return new ParserWithInput((DOMImplementationLS) DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().getDOMImplementation());
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public LSParser getParser() {
		return parser;
	}

	public LSInput createInput(String xml) {
		LSInput input = ls.createLSInput();
		input.setStringData(xml);
		return input;
	}

	/**
	 * @param xmlDeclaration whether the output starts with an XML declaration
	 */
	public LSSerializer createSerializer(boolean xmlDeclaration) {
		LSSerializer serializer = ls.createLSSerializer();
		serializer.getDomConfig().setParameter("xml-declaration", xmlDeclaration);
		return serializer;
	}
}
