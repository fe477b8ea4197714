/*
 * Holds the exact tag names, attribute names and literal values of the XML documents whose root
 * tag is the ROOT_ELEMENT_RESPONSE string. The comment headings group them as base tags, header
 * children, content sub-tags, services, parameter options, attributes and values. Because the type
 * is an interface made only of constants, any class that implements it can use these names without
 * qualifying them.
 */
package com.lorvozo.mmc.net.engine;

/**
 * Every field is implicitly public static final and holds a compile-time constant string. Code
 * that uses them inlines the text at compile time, so changing a value here only takes effect in
 * classes that are recompiled.
 */
public interface MMCXMLConstants {
	
	//Base elements
	
	public static final String ROOT_ELEMENT_RESPONSE = "response";
	public static final String ELEMENT_HEADER = "header".intern();
	public static final String ELEMENT_ERROR = "error";
	public static final String ELEMENT_INFO = "info";
	
	//Header sub elements
	
	public static final String ELEMENT_SESSION_ID = "sessionId";
	public static final String ELEMENT_SESSION_INFO = "sessionInfo";
	public static final String ELEMENT_LOCALE = "locale";
	public static final String ELEMENT_NETWORK_INFO = "networkInfo";
	/**
	 * The same text, "bearer", is also ATTRIBUTE_BEARER. The ELEMENT_ or ATTRIBUTE_ prefix, not
	 * the string, tells whether a name is meant as a tag or as an attribute; "action", "roaming",
	 * "name" and "value" are shared the same way.
	 */
	public static final String ELEMENT_BEARER = "bearer";
	public static final String ELEMENT_PRIORITY = "priority";
	public static final String ELEMENT_RESULTS = "results";
	public static final String ELEMENT_CLIENTINFO = "clientInfo";
	public static final String ELEMENT_CMD = "cmd";
	public static final String ELEMENT_CLIENTCONFIG = "clientConfig";
	public static final String ELEMENT_ACTIONS = "actions";
	public static final String ELEMENT_ACTION = "action";
	public static final String ELEMENT_ROAMING = "roaming";
	public static final String ELEMENT_SERVER_TIME = "serverTime";
	/**
	 * "param" and ELEMENT_PARAMETER's "parameter" are separate tags, so a match against one never
	 * matches the other.
	 */
	public static final String ELEMENT_PARAM = "param";
	public static final String ELEMENT_TEXT = "text";
	public static final String ELEMENT_ADULT_INFO = "adultInfo";
	
	//Sub elements
	
	public static final String ELEMENT_CONTENT_ITEMS = "contentItems";
	/**
	 * Collection tags come in pairs whose text differs only by a trailing "s": contentItems and
	 * contentItem, linkedItems and linkedItem, items and item, images and image, services and
	 * service, options and option, actions and action.
	 */
	public static final String ELEMENT_CONTENT_ITEM = "contentItem";
	public static final String ELEMENT_LINKED_ITEMS = "linkedItems";
	public static final String ELEMENT_LINKED_ITEM = "linkedItem";
	public static final String ELEMENT_PROPERTIES = "properties";
	public static final String ELEMENT_PROPERTY = "property";
	public static final String ELEMENT_NAME = "name";
	public static final String ELEMENT_URL = "url";
	public static final String ELEMENT_ARTIST = "artist";
	public static final String ELEMENT_ALBUM = "album";
	public static final String ELEMENT_ITEMS = "items";
	public static final String ELEMENT_ITEM = "item";
	public static final String ELEMENT_VALUE = "value";
	public static final String ELEMENT_AUTOUPDATE = "autoupdate";

	public static final String ELEMENT_PATH = "path";
	public static final String ELEMENT_XPATH = "xpath";
	public static final String ELEMENT_PIN = "pin";
	public static final String ELEMENT_IMAGES = "images";
	public static final String ELEMENT_IMAGE = "image";
	
	// service objects
	public static final String ELEMENT_SERVICES = "services";
	public static final String ELEMENT_SERVICE = "service";
	// resource paramter objects
	public static final String ELEMENT_PARAMETER = "parameter";
	public static final String ELEMENT_OPTIONS = "options";
	public static final String ELEMENT_OPTION = "option";
		
	// Attributes
	
	public static final String ATTRIBUTE_ACTION = "action";
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_CODE = "code";
	public static final String ATTRIBUTE_FCS = "fcs";
	public static final String ATTRIBUTE_BEARER = "bearer";
	public static final String ATTRIBUTE_COUNT = "count";
	public static final String ATTRIBUTE_TOTAL = "total";
	public static final String ATTRIBUTE_START = "start";
	public static final String ATTRIBUTE_END = "end";
	public static final String ATTRIBUTE_SCOPE = "scope";
	public static final String ATTRIBUTE_MANDATORY = "mandatory";
	public static final String ATTRIBUTE_TARGET = "target";
	public static final String ATTRIBUTE_TYPE = "type";
	public static final String ATTRIBUTE_IS_LEAF = "isLeaf";
	public static final String ATTRIBUTE_SUCCESS = "success";
	public static final String ATTRIBUTE_OFFSET = "offset";
	public static final String ATTRIBUTE_GMT = "gmt";
	public static final String ATTRIBUTE_SUBSCRIBED = "subscribed";
	public static final String ATTRIBUTE_PINSET = "pinSet";
	/**
	 * Constant names do not always spell their text: this one holds "expire" and VALUE_HDR holds
	 * "hrd". What gets compared is the string value, not the field name.
	 */
	public static final String ATTRIBUTE_EXPIRATION = "expire";
	public static final String ATTRIBUTE_VALUE = "value";
	public static final String ATTRIBUTE_ENDPOINT = "endpoint";
	public static final String ATTRIBUTE_ROAMING = "roaming";
	public static final String ATTRIBUTE_NAME = "name";

	// values
	
	public static final String VALUE_1 = "1";
	public static final String VALUE_QSTRING = "qstring";	
	public static final String VALUE_HDR = "hrd";
	/**
	 * XML names and values are case-sensitive, so "2G" matches only upper case; a reply carrying
	 * "2g" or "gprs" would not equal these strings under a plain equals.
	 */
	public static final String VALUE_2G = "2G";
	public static final String VALUE_3G = "3G";
	public static final String VALUE_GPRS = "GPRS";
	public static final String VALUE_UMTS = "UMTS";
	
}
