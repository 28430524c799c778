package com.ixnonix.app.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parses the service's XML replies.
 */
public class XmlParser {

	/**
	 * A reply that is missing or is not XML is reported as ParserConfigurationException, the one
	 * failure that every caller handles.
	 */
	public static Document StringToDocument(String xml) throws ParserConfigurationException {
		// A missing reply gets the same checked exception as a bad one, so a caller needs only one
		// catch for both.
		if (xml == null) {
			throw new ParserConfigurationException("No reply to parse");
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			// This is rethrown as it is, so a factory configuration failure is not wrapped a
			// second time with only its message.
			throw e;
		} catch (Exception e) {
			// Parse and I/O failures become the one checked type, but only the message is carried
			// over and the cause is dropped.
			throw new ParserConfigurationException(e.getMessage());
		}
	}
}
