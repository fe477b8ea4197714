/*
 * Wraps an XmlPullParser around an input stream so callers can walk an XML document start tag by
 * start tag, read element text and read attributes. The navigation methods share currentTagType
 * and the canProcedToNextTag flag. When the flag is false, the next navigation call examines the
 * token already read instead of advancing. getText and a failed getNextTag(String) clear the flag,
 * so the token that stopped them is handled by the following call. The navigation and text methods
 * swallow exceptions and return null or false, while the attribute getters let parse errors
 * propagate.
 */
package com.lorvozo.android.util.xml;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** Wrapper around XmlPullParser that eases tag-by-tag reading of an XML stream.
 * 
 */
public class XMLPullParser {

	private XmlPullParser parser;
	private InputStream in;
	private int currentTagType;
	private boolean canProcedToNextTag;
	private boolean returnEmptyTextAsEmptyString;
	public static final int XML_TYPE_TEXT = 100;
	public static final int XML_TYPE_BINARY = 200;

	/**
	 * Only XML_TYPE_TEXT creates a parser, and any value other than the two constants throws
	 * IllegalArgumentException. A setInput failure is rethrown as IOException.
	 */
	public XMLPullParser(InputStream in, String encoding, int parserType) throws IOException, XmlPullParserException {
		this.in = in;
		switch (parserType) {
			case XML_TYPE_TEXT:
				parser = XmlPullParserFactory.newInstance().newPullParser();
				break;
			case XML_TYPE_BINARY:
				break;
			default:
				throw new IllegalArgumentException("Wrong parser type");
		}
		try {
			parser.setInput(in, encoding);
		} catch (XmlPullParserException e) {
			throw new IOException("Error reading XML stream");
		}
		canProcedToNextTag = true;
	}

	public void setReturnEmptyTextAsEmptyString(boolean returnEmptyTextAsEmptyString) {
		this.returnEmptyTextAsEmptyString = returnEmptyTextAsEmptyString;
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
		}
		parser = null;
	}

	/**
	 * Ignores the flag and always reads at least one token before skipping forward to the next
	 * start tag at any depth. It returns null at end of document.
	 */
	public String getNextTag() {
		String name = null;
		try {
			currentTagType = parser.nextToken();
			while (currentTagType != XmlPullParser.END_DOCUMENT && currentTagType != XmlPullParser.START_TAG) {
				currentTagType = parser.nextToken();
			}
			if (currentTagType == XmlPullParser.START_TAG) {
				name = parser.getName();
				canProcedToNextTag = true;
			}
		} catch (Exception e) {
		}
		return name;
	}

	/**
	 * Returns null on reaching the end tag named parentTag, which ends a loop over that parent's
	 * children. For example, after getText on <a>x</a> the current token is already END_TAG a, so
	 * getNextInnerTagOf("a") returns null without reading further.
	 */
	public String getNextInnerTagOf(String parentTag) {
		String name = null;
		try {
			if (canProcedToNextTag) {
				currentTagType = parser.nextToken();
			}
			while (currentTagType != XmlPullParser.END_DOCUMENT && currentTagType != XmlPullParser.START_TAG) {
				if (currentTagType == XmlPullParser.END_TAG && parser.getName().equals(parentTag)) {
					canProcedToNextTag = true;
					return null;
				}
				currentTagType = parser.nextToken();
			}
			if (currentTagType == XmlPullParser.START_TAG) {
				name = parser.getName();
				canProcedToNextTag = true;
			}
		} catch (Exception e) {
		}
		return name;
	}

	/**
	 * On a name mismatch the flag is cleared, so the same start tag is tested again by the next
	 * call. For example, positioned before <b>, getNextTag("a") returns false and then
	 * getNextTag("b") returns true without advancing.
	 */
	public boolean getNextTag(String name) {
		boolean found = false;
		try {
			if (canProcedToNextTag) {
				currentTagType = parser.nextToken();
				while (currentTagType != XmlPullParser.END_DOCUMENT && currentTagType != XmlPullParser.START_TAG) {
					currentTagType = parser.nextToken();
				}
			}
			if (currentTagType == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				if (name != null && name.equals(tagName)) {
					found = true;
					canProcedToNextTag = true;
				} else {
					canProcedToNextTag = false;
				}
			}
		} catch (Exception e) {
		}
		return found;
	}

	public String getText() {
		// Empty tags might return null when using
		// getText(), forcing to return "" to
		// treat them like empty text as well as ""
		// (since some implementations return null,
		// and some others return  "")
		String ret = (returnEmptyTextAsEmptyString) ? "" : null;
		try {
			// Text is collected only for a non-empty start tag. Whitespace-only TEXT and CDSECT
			// chunks are skipped and the rest are concatenated. The first other token, such as an
			// end tag or a child start tag, stays current.
			if (!parser.isEmptyElementTag()) {
				switch (currentTagType) {
					case XmlPullParser.START_TAG:
						canProcedToNextTag = false;
						while ((currentTagType = parser.nextToken())== XmlPullParser.TEXT ||
							currentTagType == XmlPullParser.CDSECT) {
							// test for ignorable text
							String app = parser.getText();
							if (app != null && app.trim().length() > 0) {
								if (ret == null) {
									ret = app;
								} else {
									ret += app;
								}
							}
						}
						break;
				}
			}
		} catch (Exception e) {
		}

		return ret;
	}

	public int getLineNumber() {
		return parser.getLineNumber();
	}

	public String getAttributeValue(String name) {
		return parser.getAttributeValue(null, name);
	}

	/**
	 * A missing or empty attribute gives 0. A leading "+" is dropped and a "#" prefix means hex,
	 * so "+12" gives 12 and "#FF" gives 255. Malformed numbers throw NumberFormatException.
	 */
	public int getAttributeIntValue(String name) {
		int value = 0;
		String valueStr = parser.getAttributeValue(null, name);
		if (!TextUtils.isEmpty(valueStr)) {
			if (valueStr.startsWith("+")) {
				valueStr = valueStr.substring(1);
			}
			if (valueStr.startsWith("#")) {
				value = Integer.parseInt(valueStr.substring(1), 16);
			} else {
				value = Integer.parseInt(valueStr);
			}
		}
		return value;
	}

	/**
	 * Unlike the int version, a leading "+" is not stripped here.
	 */
	public long getAttributeLongValue(String name) {
		long value = 0;
		String valueStr = parser.getAttributeValue(null, name);
		if (!TextUtils.isEmpty(valueStr)) {
			if (valueStr.startsWith("#")) {
				value = Long.parseLong(valueStr.substring(1), 16);
			} else {
				value = Long.parseLong(valueStr);
			}
		}
		return value;
	}

	/**
	 * The match is case-insensitive, so "YES" and "On" count as true.
	 */
	public boolean getAttributeBooleanValue(String name) {
		String strValue = parser.getAttributeValue(null, name);
		boolean value = false;
		if (strValue != null) {
			strValue = strValue.toLowerCase();
			if (strValue.equals("true")
					|| strValue.equals("yes")
					|| strValue.equals("on")
					|| strValue.equals("y")
					|| strValue.equals("1")) {
				value = true;
			}
		}
		return value;
	}

	/**
	 * Returns null rather than an empty array when the tag has no attributes.
	 */
	public String[] getAllAttributeNames() {
		int attributeCount = parser.getAttributeCount();
		if (attributeCount > 0) {
			String[] ss = new String[attributeCount];
			for (int i = 0; i < ss.length; i++) {
				ss[i] = parser.getAttributeName(i);
			}
			return ss;
		} else {
			return null;
		}
	}
}
