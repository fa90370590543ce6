/*
 * Parses a whole XML string into a DOM Document and reads attributes from its elements.
 */
package sk.veltanex.map.cyprus;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XMLfunctions {
	public static Document XMLfromString(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			// Any parser or configuration failure is rethrown unchecked with its cause attached,
			// so callers need not catch checked exceptions.
			throw new IllegalArgumentException("Not an XML document: " + e.getLocalizedMessage(), e);
		}
	}

	// the attribute's value, "" where the element has none
	public static String getAttrValue(Element element, String name) {
		return element.getAttribute(name);
	}
}
