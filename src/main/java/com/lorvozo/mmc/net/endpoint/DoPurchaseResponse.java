/*
 * Carries the outcome of a purchase request: the content id and type given at construction, plus
 * the session info and URL that its parser reads from the server reply. Success or failure is
 * reported to the service connector.
 */
package com.lorvozo.mmc.net.endpoint;

import com.lorvozo.mmc.net.MMCService;
import com.lorvozo.mmc.net.data.SessionInfo;

public class DoPurchaseResponse extends URLRetrieverResponse {

	private SessionInfo sessionInfo;
	private String type;
	private String id;
	
	/**
	 * Leaves id and type null; there are no setters, so they only ever hold the constructor's
	 * values.
	 */
	public DoPurchaseResponse() {
		this(null, null);
	}
	
	public DoPurchaseResponse(String id, String type) {
		super();
		this.type = type;
		this.id = id;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void notifyCompleted(MMCService service) {
		service.getConnector().notifyOperationPerformed(this);
	}
	
	@Override
	protected void notifyFailed(MMCService service, Throwable e) {
		service.getConnector().notifyOperationFailed(this, e);
	}

	@Override
	protected ResponseParser getParser() {
		return new DoPurchaseResponseParser();
	}

	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(SessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}
	
	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	private class DoPurchaseResponseParser extends ResponseParser {

		@Override
		protected void parseResponseBody(String body)throws Exception {
			// Only sessionInfo and url tags are handled; for url, the fcs attribute and the
			// element text fill the isFCS and url fields.
			if(body.equals("sessionInfo")){
				setSessionInfo( parseSessionInfo() );
			}else if(body.equals("url")){
				isFCS = xmlPullParser.getAttributeBooleanValue("fcs");
				url = xmlPullParser.getText();
			}
			
		}
		
	}
}
