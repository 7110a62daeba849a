/*
 * Wraps a DOM document parsed from a stream with the JDK's default DocumentBuilderFactory
 * settings.
 */
package net.taldatec.transaction;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XMLData {
	private Document document;

	private XMLData(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * Returns null when the input is not well-formed XML.
	 */
	public static XMLData parse(InputStream input) throws IOException {
		// Malformed input gives null rather than an exception, and a parser setup failure becomes
		// an IOException, so callers must check for null.
		try {
			return new XMLData(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input));
		} catch (SAXException ex) {
			return null;
		} catch (ParserConfigurationException ex) {
			throw new IOException(ex);
		}
	}
}
