package com.lorvozo.android.util.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;

/**
 * Helper class for DOM document creation and attribute reading.
 */
public abstract class XMLDOMParser {

	/**
	 * One shared factory, configured once in the static block. Every builder from
	 * createNewDocumentBuilder inherits these settings.
	 */
	protected static DocumentBuilderFactory documentBuilderFactory =
			DocumentBuilderFactory.newInstance();

	static {
		documentBuilderFactory.setIgnoringComments(true);

		documentBuilderFactory.setNamespaceAware(true);

		// Do not resolve external entities; not every implementation supports these features
		try {
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (ParserConfigurationException e) {
		}
		try {
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
	}

	/**
	 * Each call returns a new builder.
	 */
	public static DocumentBuilder createNewDocumentBuilder() throws ParserConfigurationException {
		return documentBuilderFactory.newDocumentBuilder();
	}

	/**
	 * Creates a new DOM document for the current platform
	 * 
	 * @return blank DOM document
	 * @throws ParserConfigurationException if the DOM implementation is not available
	 */
	public static Document createNewDocument() throws ParserConfigurationException {
		return createNewDocumentBuilder().newDocument();
	}

	/**
	 * Extracts the value of a single attribute
	 * 
	 * @param attributes the DOM named node map
	 * @param attributeName the name of the attribute to search for
	 * @return the attribute value if it exists otherwise null
	 */
	public static String parseAttribute(NamedNodeMap attributes, String attributeName) {
		// Presence is checked without a namespace, but the value is read with getNamedItemNS. If
		// that lookup finds nothing, the exception that follows is caught and null is returned.
		if (attributes.getNamedItem(attributeName) != null) {
			try {
				return ((Attr) (attributes.getNamedItemNS(null, attributeName))).getValue();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Parses a float attribute
	 * 
	 * @param attributes the containing attribute map
	 * @param attributeName the name of the attribute to retrieve
	 * @return the attribute value or 0
	 */
	public static float parseFloatAttribute(NamedNodeMap attributes, String attributeName) {
		// Missing, unreadable or non-numeric values all return 0, so a stored 0 cannot be told
		// apart from absence.
		if (attributes.getNamedItem(attributeName) != null) {
			try {
				return Float.parseFloat(((Attr) (attributes.getNamedItemNS(null, attributeName))).getValue());
			} catch (Exception e) {
			}
		}
		return 0;
	}

	/**
	 * Parses a double attribute
	 * 
	 * @param attributes the containing attribute map
	 * @param attributeName the name of the attribute to retrieve
	 * @return the attribute value or 0
	 */
	public static double parseDoubleAttribute(NamedNodeMap attributes, String attributeName) {
		// As with parseFloatAttribute, any lookup or parse failure returns 0.
		if (attributes.getNamedItem(attributeName) != null) {
			try {
				return Double.parseDouble(((Attr) (attributes.getNamedItemNS(null, attributeName))).getValue());
			} catch (Exception e) {
			}
		}
		return 0;
	}

	/**
	 * Parses an int attribute
	 * 
	 * @param attributes the containing attribute map
	 * @param attributeName the name of the attribute to retrieve
	 * @return the attribute value or 0
	 */
	public static int parseIntAttribute(NamedNodeMap attributes, String attributeName) {
		// Text with decimals or outside int range fails to parse and returns 0.
		if (attributes.getNamedItem(attributeName) != null) {
			try {
				return Integer.parseInt(((Attr) (attributes.getNamedItemNS(null, attributeName))).getValue());
			} catch (Exception e) {
			}
		}
		return 0;
	}

	/**
	 * Parses a long attribute
	 * 
	 * @param attributes the containing attribute map
	 * @param attributeName the name of the attribute to retrieve
	 * @return the attribute value or 0
	 */
	public static long parseLongAttribute(NamedNodeMap attributes, String attributeName) {
		if (attributes.getNamedItem(attributeName) != null) {
			try {
				return Long.parseLong(((Attr) (attributes.getNamedItemNS(null, attributeName))).getValue());
			} catch (Exception e) {
			}
		}
		return 0;
	}

	/**
	 * Parses a boolean attribute
	 * 
	 * @param attributes the containing attribute map
	 * @param attributeName the name of the attribute to retrieve
	 * @return the attribute value or false
	 */
	public static boolean parseBooleanAttribute(NamedNodeMap attributes, String attributeName) {
		// Boolean.parseBoolean is true only for "true", ignoring case. "yes" or "1" give false.
		if (attributes.getNamedItem(attributeName) != null) {
			try {
				return Boolean.parseBoolean(((Attr) (attributes.getNamedItemNS(null, attributeName))).getValue());
			} catch (Exception e) {
			}
		}
		return false;
	}
}
