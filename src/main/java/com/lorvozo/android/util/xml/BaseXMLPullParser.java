package com.lorvozo.android.util.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class BaseXMLPullParser {

	public static final String XML_ENCODING_UTF8 = "UTF-8";
	public static final String XML_ENCODING_LATIN1 = "ISO-8859-1";
	/**
	 * Instance fields copy these defaults at construction, so setDefaultEncoding and
	 * setDefaultStreamFormat only affect parsers created afterwards.
	 */
	private static String DEFAULT_ENCODING = XML_ENCODING_UTF8;
	private static int DEFAULT_STREAM_FORMAT = XMLPullParser.XML_TYPE_TEXT;
	protected XMLPullParser parser = null;
	private String xmlEncoding = DEFAULT_ENCODING;
	private int streamFormat = DEFAULT_STREAM_FORMAT;

	/** Sets the default encoding used for reading XML file.
	 *  Note: The default value is UTF-8
	 * @param encoding encoding to use
	 */
	public static void setDefaultEncoding(String encoding) {
		DEFAULT_ENCODING = encoding;
	}

	/** Sets the default xml load stream format.
	 *  @param streamFormat XMLPullParser.XML_TYPE_TEXT or XMLPullParser.XML_TYPE_BINARY.
	 */
	public static void setDefaultStreamFormat(int streamFormat) {
		DEFAULT_STREAM_FORMAT = streamFormat;
	}

	/** Sets the stream format.
	 *  @param streamFormat XMLPullParser.XML_TYPE_TEXT or XMLPullParser.XML_TYPE_BINARY.
	 */
	public void setStreamFormat(int streamFormat) {
		this.streamFormat = streamFormat;
	}

	/** Sets the current xml encoding.
	 */
	public void setXmlEncoding(String xmlEncoding) {
		this.xmlEncoding = xmlEncoding;
	}

	/** Loads data from a byte array.
	 *  @param data XML content
	 */
	public final void load(byte[] data) {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		load(bis);
		try {
			bis.close();
		} catch (IOException ex) {
		}
	}

	/** Loads XML from a file and parses content.
	 *  @param file file to load
	 *  @throws FileNotFoundException if there is no such file
	 */
	public final void load(File file) throws FileNotFoundException {
		FileInputStream fis = new FileInputStream(file);
		load(fis);
		try {
			fis.close();
		} catch (IOException ex) {
		}
	}

	/** Loads data from an input stream.
	 *  @param in input stream to load
	 */
	public final void load(InputStream in) {
		// If the parser cannot be built, loadFromParser does nothing and no hook is called.
		// Afterwards the parser closes the stream and the field is cleared, so getParser returns
		// null once load returns.
		parser = null;
		try {
			parser = new XMLPullParser(in, xmlEncoding, streamFormat);
		} catch (Exception ex) {
			parser = null;
		}
		loadFromParser(parser, null);
		if (parser != null) {
			parser.close();
			parser = null;
		}
	}

	/** Loads data from a parser. Note that parser can not be closed automatically.
	 *  @param parser XMLParser instance
	 *  @param currentTagName copy of the current tag name, used in tag handlers
	 */
	public final void loadFromParser(XMLPullParser parser, String currentTagName) {
		// The caller keeps ownership of parser, and it stays in the field after parsing. Any
		// Throwable from parseXML, including errors, goes to loaderError.
		this.parser = parser;
		if (parser != null) {
			try {
				parseXML(currentTagName);
			} catch (Throwable th) {
				loaderError("error parsing XML", th);
			}
		}
	}

	protected abstract void parseXML(String currentTagName);

	/**
	 * These hooks do nothing here; subclasses override them to report.
	 */
	protected void loaderError(String text, Throwable th) {
	}

	protected void loaderWarning(String text) {
	}

	protected void loaderInfo(String text) {
	}

	protected void loaderDebug(String text) {
	}

	public XMLPullParser getParser() {
		return parser;
	}
}
