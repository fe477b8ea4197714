/*
 * Collects the reply to an item URL request. Its parser fills the URL and fcs flag from the url
 * tag, the session info, and the list of purchase options, each only when that tag appears. The
 * finished response goes to the service connector. innerLoop is never touched by parsing and is
 * set by callers.
 */
package com.lorvozo.mmc.net.endpoint;

import com.lorvozo.mmc.net.MMCService;
import com.lorvozo.mmc.net.data.Option;
import com.lorvozo.mmc.net.data.SessionInfo;

import java.util.ArrayList;

/**
 * Response carrying the URL of an item, together with the session
 * information and the purchase options sent by the server.
 *
 */
public class GetItemURLResponse extends URLRetrieverResponse {

	private SessionInfo sessionInfo;
	private boolean innerLoop;
	private ArrayList<Option> options;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void notifyCompleted(MMCService service) {
		service.getConnector().notifyOperationPerformed(this);
	}

	@Override
	protected void notifyFailed(MMCService service, Throwable reason) {
		service.getConnector().notifyOperationFailed(this, reason);
	}

	@Override
	protected ResponseParser getParser() {
		return new GetitemURLResponseParser();
	}

	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(SessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}
	
	public boolean isInnerLoop() {
		return innerLoop;
	}

	public void setInnerLoop(boolean innerLoop) {
		this.innerLoop = innerLoop;
	}
	
	public ArrayList<Option> getOptions() {
		return options;
	}

	/**
	 * options stays null until an options tag is parsed, so this reports 0 in that case.
	 */
	public int getOptionCount(){
		return options != null ? options.size() : 0;
	}
	
	/**
	 * Valid only for i below getOptionCount().
	 */
	public Option getOption(int i){
		return options.get(i);
	}
	
	/**
	 * This is the delegate that process the response obtained from this operation.
	 */
	private class GetitemURLResponseParser extends ResponseParser {

		@Override
		protected void parseResponseBody(String body) throws Exception {
			
			if(body.equals("url")){
				isFCS = xmlPullParser.getAttributeBooleanValue("fcs");
				url = xmlPullParser.getText();
			}else if(body.equals("sessionInfo")){
				setSessionInfo(parseSessionInfo());
			}else if(body.equals("options")){
				// A second options tag replaces the earlier list rather than adding to it.
				options = parseOptions();
			}
		}
	}
}
