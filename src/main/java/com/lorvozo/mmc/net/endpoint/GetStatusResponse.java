/*
 * Turns the getStatus reply into an object: the parser walks the top-level tags and fills the
 * autoupdate URL and priority, a map of client config parameters, the session info and the client
 * info. Completion and failure go to the connector's getStatus callbacks, not the operation
 * callbacks used by the other responses shown.
 */
package com.lorvozo.mmc.net.endpoint;

import com.lorvozo.android.util.text.TextUtils;
import com.lorvozo.mmc.net.MMCService;
import com.lorvozo.mmc.net.data.ClientInfo;
import com.lorvozo.mmc.net.data.Parameter;
import com.lorvozo.mmc.net.data.SessionInfo;
import com.lorvozo.mmc.net.engine.AbstractResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds the status information returned by the server:
 * AutoUpdate information (the URL of an application that will replace
 * the current client application and its priority), client configuration
 * parameters, session information and client information.
 *
 */
public class GetStatusResponse extends AbstractResponse {

	/**
	 * NOT_PRESENT is the starting priority until a priority tag is parsed; the parsed number is
	 * stored as is, without checking it against these values.
	 */
	public static final int AUTOUPDATE_NOT_PRESENT = -1;
	public static final int AUTOUPDATE_PRIORITY_OPTIONAL = 0;
	public static final int AUTOUPDATE_PRIORITY_MANDATORY = 1;
	
	private String autoupdateURL;
	private ClientInfo clientInfo;
	private SessionInfo sessionInfo;
	private Map<String, String> clientConfigParams = null;
	
	/**
	 * Creates the map on first use and clears it on later calls, so each clientConfig block
	 * replaces what an earlier one collected.
	 */
	private synchronized Map<String, String> getClientConfigParams() {
		if (clientConfigParams == null) {
			clientConfigParams = new HashMap<String, String>();
		} else {
			clientConfigParams.clear();
		}
		return clientConfigParams;
	}

	private int autoupdatePriority = AUTOUPDATE_NOT_PRESENT;

	@Override
	protected ResponseParser getParser() {
		return new GetStatusResponseParser();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void notifyCompleted(MMCService service) {
		service.getConnector().notifyGetStatusPerformed(this);
	}

	@Override
	protected void notifyFailed(MMCService service, Throwable reason) {
		service.getConnector().notifyGetStatusFailed(this, reason);
	}
	
	public String getAutoupdateURL() {
		return autoupdateURL;
	}

	public void setAutoupdateURL(String autoupdateURL) {
		this.autoupdateURL = autoupdateURL;
	}

	public int getAutoupdatePriority() {
		return autoupdatePriority;
	}

	public void setAutoupdatePriority(int autoupdatePriority) {
		this.autoupdatePriority = autoupdatePriority;
	}

	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(SessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

	/**
	 * Returns null before any clientConfig tag has been seen, otherwise the map's key set.
	 */
	public Set<String> getClientConfigParamKeys() {
		return clientConfigParams == null ? null : clientConfigParams.keySet();
	}
	
	public String getClientConfigParam(String key) {
		return clientConfigParams == null ? null : clientConfigParams.get(key);
	}
	
	public ClientInfo getClientInfo(){
		return clientInfo;
	}
	
	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}
	
	/**
	 * This class manages the values extracted from the getStatus response
	 * XML stream.
	 */
	private class GetStatusResponseParser extends ResponseParser {
		/**
		 * Process the xml stream
		 * @param tagName current tag which the stream is positioned
		 */
		@Override
		protected void parseResponseBody(final String tagName) throws Exception {
			if(tagName.equals("autoupdate")) {
				parseAutoupdate();
			}else if(tagName.equals("clientConfig")) {
				// Errors while reading the config are swallowed, so parsing goes on; params stored
				// before the error stay in the map.
				try {
					parseClientConfig();
				} catch (Exception ex) {
					// do nothing
				}
			}else if(tagName.equals("sessionInfo")){
				setSessionInfo(parseSessionInfo());
			}else if(tagName.equals("clientInfo")){
				setClientInfo(parseClientInfo());
			}
		}

		private ClientInfo parseClientInfo() {
			
			ClientInfo info = new ClientInfo();
			String tagName;
			// Loops over the tags nested in clientInfo until getNextInnerTagOf returns null; tags
			// other than parameter are skipped.
			while ((tagName=xmlPullParser.getNextInnerTagOf("clientInfo")) != null) {
				if (tagName.equals("parameter")) {
					info.addParameter(parseParameter());
				}
			}
			return info;
		}

		private Parameter parseParameter() {
			Parameter param = new Parameter();
			
			if( xmlPullParser.getAttributeValue("name") != null ){
				param.setName(xmlPullParser.getAttributeValue("name"));
			}
		
		 	param.setValue(xmlPullParser.getText());
		 	
			return param;
		}

		protected void parseAutoupdate() {
			String tagName;
			while ((tagName=xmlPullParser.getNextInnerTagOf("autoupdate")) != null) {
				if (tagName.equals("url")) {
					setAutoupdateURL(xmlPullParser.getText());
				} else if (tagName.equals("priority")) {
					String value = xmlPullParser.getText();
					// A non-numeric priority makes parseInt throw, and the exception leaves
					// parseResponseBody, since only clientConfig parsing is wrapped in a catch.
					setAutoupdatePriority(Integer.parseInt(value));
				}
			}
		}
		
		/**
		 * Process the values inside the <clientConfig> tag
		 */
		protected void parseClientConfig() {
			String tagName;
			Map<String, String> params = getClientConfigParams();
			while ((tagName=xmlPullParser.getNextInnerTagOf("clientConfig")) != null) {
				if (tagName.equals("param")) {
					String name = xmlPullParser.getAttributeValue("name");
					// A param is stored only when its name and value text both pass the isVoid
					// test and its first inner tag is value. Example: a param named a whose value
					// element holds x stores a → x, and a later param named a overwrites it.
					if (TextUtils.isVoid(name)) {
						continue;
					}
					
					String tagNameValue = xmlPullParser.getNextInnerTagOf(tagName);
					if (!"value".equals(tagNameValue)) {
						continue;
					}
					
					String value = xmlPullParser.getText();
					if (TextUtils.isVoid(value)) {
						continue;
					}
					
					params.put(name, value);
				}
			}
		}
	}
}
