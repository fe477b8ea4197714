package com.lorvozo.mmc.net.engine;

import com.lorvozo.android.BaseApplication;
import com.lorvozo.android.util.text.TextUtils;
import com.lorvozo.android.util.xml.XMLPullParser;
import com.lorvozo.mmc.net.MMCService;
import com.lorvozo.mmc.net.MMCServiceListener;
import com.lorvozo.mmc.net.data.Action;
import com.lorvozo.mmc.net.data.AdultInfo;
import com.lorvozo.mmc.net.data.Cmd;
import com.lorvozo.mmc.net.data.Item;
import com.lorvozo.mmc.net.data.ItemImage;
import com.lorvozo.mmc.net.data.Items;
import com.lorvozo.mmc.net.data.LinkedItem;
import com.lorvozo.mmc.net.data.Links;
import com.lorvozo.mmc.net.data.NamedData;
import com.lorvozo.mmc.net.data.NavigationRule;
import com.lorvozo.mmc.net.data.Option;
import com.lorvozo.mmc.net.data.Property;
import com.lorvozo.mmc.net.data.Results;
import com.lorvozo.mmc.net.data.Service;
import com.lorvozo.mmc.net.data.SessionInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/*
 * This is the base class to model generic responses of the web-service. 
 * It is responsible for parsing the XML returned by the web-service,
 * and populating the object attributes.
 * 
 * Concrete implementations MUST override notifyCompleted() and notifyFailed().
 * A typical implementation of both methods is of the kind:
 * 
 * protected void notifyCompleted(MMCService s) {
 * 	s.getConnector().notifyOperationPerformed(this);
 * }
 * 
 * protected void notifyFailed(MMCService s, Throwable t) {
 * 	s.getConnector().notifyOperationFailed(this, t);
 * }
 *
 */
public abstract class AbstractResponse implements MMCXMLConstants{

	protected MMCService service;
	protected Request request;
	protected boolean successful;
	
	protected String errorDescription;
	protected String errorName;
	protected int errorCode;
	protected long serverTime;
	/**
	 * Stays 0 unless setBearer is called. Header parsing sets only bearerValue.
	 */
	protected int bearer = 0;
	protected String bearerValue;
	protected boolean roaming;
	protected int gmt;
	/**
	 * Defaults to 0, which is CLIENTINFO_TYPE_HEADER.
	 */
	protected int clientInfoType;
	protected String clientInfoData;

	/**
	 * The bag is a map present in every response object.
	 * It is meant for developers to expose data to high-level components of the system.
	 */
	protected Hashtable<String, Object> bag;
	
	/*
	 * MMCServiceListener that will be notified when this 
	 * object is fully available
	 */
	private MMCServiceListener privateListener;
	
	/**
	 * Parser used on the xml returned by the web-service,
	 * created lazily through getParser().
	 */
	protected ResponseParser parser;

	/**
	 * Each response CAN know its referrer (an object whose
	 * method _triggered_ this operation). 
	 */
	protected Object referrer;
	
	public static final int CLIENTINFO_TYPE_HEADER = 0;
	public static final int CLIENTINFO_TYPE_QUERY = 1;
	
	public static final int CODE_UNKNOWN_ERROR = 1;
	public static final int CODE_MISSING_PARAMETER = 2;
	public static final int CODE_INVALID_REQUEST = 3;
	public static final int CODE_SERVICE_ERROR = 4;
	
	/**
	 * Allows overriding xml parsing with custom processing (e.g. if binary data is returned)
	 */
	protected boolean toBeParsed = true;
	public void setToBeParsed(boolean toBeParsed) {
		this.toBeParsed = toBeParsed;
	}
	
	/**
	 * Whether the response dumps
	 * the retrieved XML (dumpXML is true by default)
	 */
	protected boolean dumpXML = true;
	
	public Object getReferrer() {
		return referrer;
	}
	
	public void setReferrer(Object referrer) {
		this.referrer = referrer;
	}
	
	public int getClientInfoType() {
		return clientInfoType;
	}

	public void setClientInfoType(int clientInfoType) {
		this.clientInfoType = clientInfoType;
	}

	public String getClientInfoData() {
		return clientInfoData;
	}
	
	public void setClientInfoData(String clientInfoData) {
		this.clientInfoData = clientInfoData;
	}
	/**
	 * Parsers should override this method and return their intended
	 * implementation. The default parser returned by this method is basic
	 * and only responsible for parsing the first levels of the xml.
	 * Unless you override parseResponseBody(), nothing will be parsed out
	 * of the xml body.
	 */
	protected ResponseParser getParser() {
		return new ResponseParser();
	}
	
	public void parse(byte[] xml) throws Exception {
		
		// When toBeParsed is false, the bytes go to handleData and no XML parsing happens.
		if (toBeParsed) {

			// The parser is created on the first call and reused after that, so later parse()
			// calls share its state.
			if ( parser == null )
				parser = getParser();
	
			parser.parse(xml);
		}
		else {
			handleData(xml);
		}
	}

	/**
	 * Handles raw data when the response is not parsed as xml.
	 * @param data
	 */
	public void handleData(byte[] data) throws Exception{
		
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getBearer() {
		return bearer;
	}

	public void setBearer(int bearer) {
		this.bearer = bearer;
	}
	
	
	public String getBearerValue() {
		return bearerValue;
	}

	public void setBearerValue(String bearerValue) {
		this.bearerValue = bearerValue;
	}

	public boolean isRoaming() {
		return roaming;
	}

	public void setRoaming(boolean roaming) {
		this.roaming = roaming;
	}

	protected abstract void notifyCompleted(MMCService s);
	protected abstract void notifyFailed(MMCService s, Throwable t);

	public long getServerTime() {
		return serverTime;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}
	
	public int getGmt() {
		return gmt;
	}

	public void setGmt(int gmt) {
		this.gmt = gmt;
	}
	
	public String getErrorName() {
		return errorName;
	}

	public void setErrorName(String errorName) {
		this.errorName = errorName;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}


	public Hashtable<String, Object> getBag() {
		return bag;
	}

	public void setBag(Hashtable<String, Object> bag) {
		this.bag = bag;
	}
	
	public MMCServiceListener getPrivateListener() {
		return privateListener;
	}

	public void setPrivateListener(MMCServiceListener privateListener) {
		this.privateListener = privateListener;
	}

	/**
	 * Takes properties and represents them as Items,
	 * so that user interface controllers have a unique way
	 * to deal with both lists of Item objects and of Property objects
	 * @param results
	 */
	protected void normalizePropertiesToItems(Results results, String searchPath, NavigationRule rule, Hashtable<String, Property> navigationProperties) {

		try {
			// Null or empty input leaves results unchanged.
			if ( results == null || results.getProperties() == null || results.getProperties().size() == 0 )
				return;
			
			// Only the first property is turned into items. For a property "genre" with values
			// "rock" and "jazz", two items are made, each with name and id equal to its value and
			// one extra navigation property, such as genre=rock.
			Property property = results.getProperty(0);
			
			int n = property.getValueCount();
			Items items = new Items();
			for ( int i = 0; i < n; i++ ) {
				Item item = new Item();
				item.setPropertyInstanceItem(true);
				item.setName(property.getValue(i));
				item.setId(item.getName());
				item.setNavigationProperties(navigationProperties);
				item.addNavigationProperty(new Property(property.getName(), property.getValue(i))); 
				item.setSearchPath(searchPath);
				item.setNavigationRule(rule);
				items.addItem(item);
			}
			
			// The new items are added as one more result, after any items already parsed.
			results.addResult(items);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/*
	 * Concrete Response objects may
	 * choose to extend the ResponseParser class
	 * in order to have parsed response attributes and xml
	 * directly inside the response object.
	 */
	public class ResponseParser {

		private String rootElementName;
		protected XMLPullParser xmlPullParser;
		
		protected void parse(byte[] xml) throws Exception {

			if(dumpXML) {
				BaseApplication.log.d("XML dump: \n");
				BaseApplication.log.d(new String(xml));
				BaseApplication.log.d("##########################\n");
			}
			
			// A body whose root is not "response" yields nothing, and successful keeps its
			// previous value.
			rootElementName = "response";

			ByteArrayInputStream in = new ByteArrayInputStream(xml);
						
			xmlPullParser = new XMLPullParser(in, "UTF-8", 100);
			if ( xmlPullParser.getNextTag(rootElementName) ) {
				// success is read before any child, because it decides below whether children are
				// treated as content or as an error.
				setSuccessful(xmlPullParser.getAttributeBooleanValue("success"));

				while ( true ) {

					String nextLevelTag = xmlPullParser.getNextTag();
					if ( nextLevelTag == null )
						break;

					// On failure every child except "error" is skipped, the header included.
					if ( successful ) {
						
						if ( nextLevelTag.equals(ELEMENT_HEADER) ) {
							
							parseHeader();
						}
						else 
							parseResponseBody(nextLevelTag);
						// subclasses should override this, and parse response-specific tags
					}
					else if ( nextLevelTag.equals("error") ) {
						
						parseError();
					} 
				}
			}
		}

		/**
		 * Override this, and parse response-specific tags.
		 * @param tag
		 * @throws Exception
		 */
		protected void parseResponseBody(String tag) throws Exception {
			
		}
		
		protected void parseNetworkInfo() {
			AbstractResponse.this.setRoaming( xmlPullParser.getAttributeBooleanValue("roaming"));

			String value = xmlPullParser.getAttributeValue("bearer");
			AbstractResponse.this.setBearerValue(value);
			
			if (value != null) {
				if (value.equals("3G") || value.equals("UMTS")) {
				}
			}
			
		}
		
		protected void parseHeader() {
			MMCService.log.d(this,"Parsing header");
			
			while ( true ) {
				// Loops over the children of header until none are left. Tags it does not know are
				// ignored.
				String s = xmlPullParser.getNextInnerTagOf(ELEMENT_HEADER);
				if ( s == null ) 
					break;
				else if ( s.equals("networkInfo") ) {
					parseNetworkInfo();
				}
				else if ( s.equals("bearer")) {
					String txt = xmlPullParser.getText();
					AbstractResponse.this.setBearerValue(txt);
					if(txt.length() > 0) {
						if (txt.equals("2G")) {
						}
						else if (txt.equals("3G") ){
						}
					}
				}
				else if ( s.equals("roaming")) {
					String txt = xmlPullParser.getText();
					if(txt.length() > 0) {
						AbstractResponse.this.setRoaming(txt.equals("1"));
					}
				}
				else if ( s.equals("serverTime")) {
					AbstractResponse.this.setGmt(xmlPullParser.getAttributeIntValue("gmt"));
					// Long.parseLong throws on text that is not numeric, and that exception leaves
					// parse() here.
					AbstractResponse.this.setServerTime(Long.parseLong(xmlPullParser.getText()));
				}
				else if ( s.equals("clientInfo")) {
					// Only "qstring" changes the type. Any other value leaves clientInfoType as it
					// was.
					if ( "qstring".equals(xmlPullParser.getAttributeValue("type")) )
						AbstractResponse.this.setClientInfoType(CLIENTINFO_TYPE_QUERY);
					AbstractResponse.this.setClientInfoData(xmlPullParser.getText());

				}
			}
		}

		protected void parseError() {
			AbstractResponse.this.setErrorCode(xmlPullParser.getAttributeIntValue("code"));
			AbstractResponse.this.setErrorName(xmlPullParser.getAttributeValue("name"));
			AbstractResponse.this.setErrorDescription(xmlPullParser.getText());
		}
		
		/**
		 * Returns the service list
		 * 
		 * @return ArrayList contains Services
		 */
		protected ArrayList<Service> parseServices() {
			
			ArrayList<Service> list = new ArrayList<Service>();
			
			String inner = null;
		    
			while ( (inner = xmlPullParser.getNextInnerTagOf("services") ) != null ) {
		    	if (inner.equals("service")) {
		    		list.add(parseService());
		    	}
		    }
		    
		    return list;
		}

		/**
		 * Returns the option list
		 * @return list
		 */
		protected ArrayList<Option> parseOptions() {
			
			ArrayList<Option> list = new ArrayList<Option>();
			String s = null;
			while ( (s = xmlPullParser.getNextInnerTagOf("options") ) != null ) {
		    	if (s.equals("option")) {
		    		list.add(parseOption());
		    	}
		    }
		    
		    return list;
		}

		
		/**
		 *  Fills name, id of the specified NamedData object.
		 *  If nameAsChild is true, name will be treated as a child element of rootName.
		 *  
		 *  @param rootName
		 *  @param namedData
		 *  @param nameAsChild
		 *  @return
		 */
		protected NamedData fillNamedData(String rootName, NamedData namedData, boolean nameAsChild) {
			// The id always comes from the attribute. Only the name source depends on nameAsChild.
			namedData.setId(xmlPullParser.getAttributeValue("id"));
			if (nameAsChild) {
				String s = null;
				// If the element has several name children, the last one wins.
				while ( (s = xmlPullParser.getNextInnerTagOf(rootName) ) != null ) {
					if ( s.equals("name") ) {
						namedData.setName(xmlPullParser.getText());
					}
				}
			} else {
				namedData.setName(xmlPullParser.getAttributeValue("name"));
			}
			
			return namedData;
		}
		
		/**
		 * Parses a service.
		 * 
		 * @return
		 */
		protected Service parseService() {
			Service service = new Service();
			
			service.setID(xmlPullParser.getAttributeValue("id"));
			service.setSubscribed(xmlPullParser.getAttributeBooleanValue("subscribed"));
			service.setMandatory(xmlPullParser.getAttributeBooleanValue("mandatory"));
			service.setType(xmlPullParser.getAttributeValue("type"));
			service.setExpiration(xmlPullParser.getAttributeLongValue("expire"));
			// The element text is read as the service name, after all attributes.
			service.setName(xmlPullParser.getText());
			
			return service;
		}

		/**
		 * Parses Option object
		 * @return
		 */
		protected Option parseOption() {
			Option option = new Option();

			option.setID(xmlPullParser.getAttributeValue("id"));
			option.setType(xmlPullParser.getAttributeValue("type"));
			String optionText = xmlPullParser.getText();
			
			/*
			 * Processing text or info ? 
			 */
			if ( TextUtils.isVoid(optionText) ) {
				String inner = null;

				while ( (inner = xmlPullParser.getNextInnerTagOf("option") ) != null ) {
			    	if (inner.equals("text")) {
						String text = xmlPullParser.getText();
						option.setText(text);
			    	}
			    	else if (inner.equals("info")) {
						String info = xmlPullParser.getText();
						option.setInfo(info);
			    	}
			    }
			}
			else {
				option.setText(optionText);
			}
			
			return option;
		}
		
		/**
		 * Parses property object.
		 * The "name" attribute is the primary choice, falls back to "type" if it's not provided.
		 * 
		 * @return
		 */
		protected Property parseProperty() {

			Property property = new Property();
			// name takes priority, and type is used only when name is missing.
			if ( xmlPullParser.getAttributeValue("name") != null )
				property.setName(xmlPullParser.getAttributeValue("name"));
			else
				property.setName(xmlPullParser.getAttributeValue("type"));

			// The element's own text becomes the main value, and each value child is then added as
			// an extra value.
			property.setValue(xmlPullParser.getText());
 
			String s;
			while ( (s = xmlPullParser.getNextInnerTagOf("property")) != null ) {
				if (s.equals("value")) {
					property.addValue(xmlPullParser.getText());
				}
			}
			
			return property;
		}

		protected Results parseResults() {
			
			return parseResults(false, null, null, null);
		}
				
		/**
		 * Catches everything in order to gracefully handle
		 * possible parse problems.
		 * 
		 * When normalize is set, parsed items get searchPath and rule,
		 * and properties are normalized into items; otherwise
		 * properties are only available as Property objects.
		 * 
		 * @param normalize
		 * 
		 * @return
		 */
		protected Results parseResults(boolean normalize, String searchPath, NavigationRule rule, Hashtable<String, Property> navigationProperties) {
			
			Results results = new Results();

			try {
				
				results.setID(xmlPullParser.getAttributeValue("id"));
				// When count reads as 0, the total attribute is used instead.
				results.setCount(xmlPullParser.getAttributeIntValue("count"));
				if ( results.getCount() == 0 )
					results.setCount(xmlPullParser.getAttributeIntValue("total"));
				results.setContainsStart(xmlPullParser.getAttributeBooleanValue("start"));
				results.setContainsEnd(xmlPullParser.getAttributeBooleanValue("end"));
				
				String inner = null;
				
				// Items and properties elements can appear in any order and any number of times.
				// Each items element adds one result.
				while ( (inner = xmlPullParser.getNextInnerTagOf("results") ) != null ) {
			    	if (inner.equals("items")) {
			    		if(normalize) {
			    			results.addResult(parseItems(searchPath, rule));
			    		} else {
			    			results.addResult(parseItems());
			    		}
			    	}
			    	else if ( inner.equals("properties") ) {
						while ( (inner = xmlPullParser.getNextInnerTagOf( "properties" ) ) != null ) {
							if ( inner.equals("property") ) {
								results.addProperty(parseProperty());
							}
						}

						// This runs once for each properties element, after its properties have
						// been added.
						if(normalize) {
							normalizePropertiesToItems(results, searchPath, rule, navigationProperties);
						}
					}
			    			    		    	
			    }
			}
			catch (Throwable t ) {
				t.printStackTrace();
			}
			
		    return results;
		}

		/**
		 * root is "item", we populate the item object by using arriving tags.
		 * @param rootType
		 * @return
		 */
		protected Item parseItem(String rootType) {

			String inner = null;

			Item item = new Item();

			item.setId(xmlPullParser.getAttributeValue("id"));
			item.setOffset(xmlPullParser.getAttributeIntValue("offset"));
			item.setLeaf(xmlPullParser.getAttributeBooleanValue("isLeaf"));
			
			// Scans the children of the item element until none remain.
			while ( (inner = xmlPullParser.getNextInnerTagOf("item") ) != null ) {
				
		    	if (inner.equals("name")) {
					item.setName(xmlPullParser.getText());
		    	}
		    	else if (inner.equals("xpath") || inner.equals("path")) {
					String path = xmlPullParser.getText();
					item.setXpath(path);
		    	}
		    	else if (inner.equals("properties")) {
					while ( (inner = xmlPullParser.getNextInnerTagOf( "properties" ) ) != null ) {
						if ( inner.equals("property") ) {
							item.addProperty(parseProperty());
						}
					}
		    	}
				else if (inner.equals("images")) {
					while ( (inner = xmlPullParser.getNextInnerTagOf("images")) != null ) {
						if ( inner.equals("image")) {
							item.addItemImage(parseImage());
						}
					}
				}
				else if ( inner.equals("linkedItems") ) {
					while ( (inner = xmlPullParser.getNextInnerTagOf("linkedItems")) != null ) {
						if ( inner.equals("links")) {
							item.addLinkedItemsCollection(parseLinks());
						}
					}
				}
				else if ( inner.equals("actions")) {
					while ( (inner = xmlPullParser.getNextInnerTagOf("actions")) != null ) {
						if ( inner.equals("action")) {
							Action action = parseAction();
							// Actions with no text get no type from parseAction, so they are
							// dropped here.
							if(action.getType() != null) {
								item.addAction(action);
							}
						}
					}
				}
				else if ( inner.equals("text")) {
					item.setText(xmlPullParser.getText());
				}
			}

			return item;
		}

		/**
		 * Parses the action tag
		 * @return
		 */
		protected Action parseAction() {

			Action action = new Action();
			
			/*
			 * An action holds a query string in its plain form:
			 * the app:// schema leads to an xpath action,
			 * otherwise the part before '?' is the type,
			 * and with no '?' the whole text is a url.
			 * 
			 * <action>module://login?id=getServices
			 */
			
			String textValue = xmlPullParser.getText();

			// With empty or missing text, the action is returned with every field unset.
			if ( textValue != null && textValue.length() > 0 ) {

				int i = textValue.indexOf("://") + 3;

				action.setSchema(textValue.substring(0, i));
				
				if ( action.getSchema().equals("app://") ) {
					action.setType("xpath");
					action.setQueryString(textValue.substring(i));
				}
				else {						

					// The search for '?' starts after the schema, so a '?' inside the schema part
					// is not matched.
					int k = textValue.indexOf("?", i);

					if ( k != -1 ) {
						action.setType(textValue.substring(i, k));
						action.setQueryString(textValue.substring(k+1));
					}
					else {						
						action.setType("url");
						// With no '?', the query string keeps the full text, schema included.
						action.setQueryString(textValue);
					}
				}
			}

			return action;
		}

		protected Links parseLinks() {

			String inner = null;
			
			Links links = new Links();
			links.setType(xmlPullParser.getAttributeValue("type"));
			
			while ( (inner = xmlPullParser.getNextInnerTagOf("links")) != null ) {
				if ( inner.equals("linkedItem")) {
					links.addLinkedItem(parseLinkedItem());
				}
			}
			
			return links;
		}

		protected LinkedItem parseLinkedItem() {
			
			LinkedItem linkedItem = new LinkedItem();

			linkedItem.setType(xmlPullParser.getAttributeValue("type"));
			linkedItem.setLeaf(xmlPullParser.getAttributeBooleanValue("isLeaf"));
			
			// The name of a linked item is read from a child element.
			fillNamedData("linkedItem", linkedItem, true);
			
			return linkedItem;
		}

		protected ItemImage parseImage() {
			// The name of an image is read from an attribute. The cast holds because the same
			// ItemImage object is returned.
			return (ItemImage) fillNamedData("image", new ItemImage(), false);
		}
		
		/**
		 * Parses the sessionInfo tag
		 * 
		 * @return Parsed SessionInfo
		 */
		protected SessionInfo parseSessionInfo() {
			SessionInfo sessionInfo = new SessionInfo();
			
			String inner = null;
		    
			while ( (inner = xmlPullParser.getNextInnerTagOf("sessionInfo") ) != null ) {
		    	// Services can arrive in a services wrapper or as direct service children, and
		    	// both add to the same SessionInfo.
		    	if(inner.equals("services")) {
		    		sessionInfo.addServices(parseServices());
		    	}
		    	else if(inner.equals("sessionId")) {
		    		sessionInfo.setSessionID(xmlPullParser.getText());
		    	}
		    	else if(inner.equals("adultInfo")) {
		    		sessionInfo.setAdultInfo(parseAdultInfo());
		    	}
		    	else if(inner.equals("locale")) {
		    		sessionInfo.setLocale(xmlPullParser.getText());
		    	}
		    	else if(inner.equals("service")) {
		    		sessionInfo.addService(parseService());
		    	}
		    	else if(inner.equals("cmd")) {
		    		
		    		Cmd cmd = new Cmd();
		    		
		    		cmd.setAction(xmlPullParser.getAttributeValue("action"));
		    		cmd.setTarget(xmlPullParser.getAttributeValue("target"));
		    		cmd.setScope(xmlPullParser.getAttributeValue("scope"));

		    		sessionInfo.addCmd(cmd);
		    	}
		    }
			
			return sessionInfo;
		}

		/**
		 * Parses the adultInfo tag
		 * 
		 * @return
		 */
		protected AdultInfo parseAdultInfo() {
			AdultInfo adultInfo = new AdultInfo();
			
			// The enabled flag comes from the attribute named value.
			adultInfo.setEnabled(xmlPullParser.getAttributeBooleanValue("value"));
			adultInfo.setPinSet(xmlPullParser.getAttributeBooleanValue("pinSet"));
			
			return adultInfo;
		}
		
		/**
		 *  Parses an items element, returning an Items object
		 *  populated with its item children; each item also gets
		 *  the given searchPath and rule.
		 */
		protected Items parseItems(String searchPath, NavigationRule rule) {
						
			Items items = new Items();
			
			try {
				// The type of the items element is copied onto every item below.
				items.setType(xmlPullParser.getAttributeValue("type"));
				String inner = null;

				while ( (inner = xmlPullParser.getNextInnerTagOf("items") ) != null ) {
			    	if(inner.equals("item")) {
			    		Item item = parseItem(items.getType());

			    		// Every item gets the same searchPath and rule. The two-argument
			    		// parseItems differs from the no-argument one only here.
			    		item.setSearchPath(searchPath);
			    		item.setNavigationRule(rule);

			    		item.setType(items.getType());

						items.addItem(item);
			    	}
			    }
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		    return items;
		}

		/**
		 *  Parses an items element, returning an Items object
		 *  populated with its item children.
		 */
		protected Items parseItems() {
			
			
			Items items = new Items();
			
			
			try {
				
				items.setType(xmlPullParser.getAttributeValue("type"));
				String inner = null;
				
				while ( (inner = xmlPullParser.getNextInnerTagOf("items") ) != null ) {
			    	if(inner.equals("item")) {
			    		Item item = parseItem(items.getType());

			    		item.setType(items.getType());
						items.addItem(item);
			    	}
			    }
			}
			catch (Exception e) {
				e.printStackTrace();
			}
				
		    return items;
		}
	}
	
	
	
}
