/*
 * Holds the reply to a purchase options request for a content identified by id and type. The
 * parser fills the options list, the optional URL with its fcs flag, and the results block, and
 * the outcome goes to the service connector.
 */
package com.lorvozo.mmc.net.endpoint;

import com.lorvozo.mmc.net.MMCService;
import com.lorvozo.mmc.net.data.Option;
import com.lorvozo.mmc.net.data.Results;

import java.util.ArrayList;

/**
 * Response carrying the purchase options of a content, the related
 * results and an optional URL.
 *
 */
public class GetPurchaseOptionsResponse extends URLRetrieverResponse {

	private ArrayList<Option> options;
	private String id;
	private String type;
	private Results results;
	
	/**
	 * id and type stay null here; with no setters, they can only come from the constructor.
	 */
	public GetPurchaseOptionsResponse(){
		this(null, null);
	}
	
	public GetPurchaseOptionsResponse(String id, String type) {
		this.id = id;
		this.type = type;
	}

	/**
	 * Returns 0 while no options tag has been parsed, because the list is still null.
	 */
	public int getOptionCount(){
		return options != null ? options.size() : 0;
	}
	
	public Option getOption(int i){
		return options.get(i);
	}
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
		return new GetPurchaseOptionsResponseParser();
	}

	public ArrayList<Option> getOptions() {
		return options;
	}

	public Results getResults() {
		return results;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}
	
	private class GetPurchaseOptionsResponseParser extends ResponseParser {

		@Override
		protected void parseResponseBody(String body)throws Exception {
			if(body.equals("options")){
				options = parseOptions();
			}else if(body.equals("url")){
				isFCS = xmlPullParser.getAttributeBooleanValue("fcs");
				url = xmlPullParser.getText();
			}else if(body.equals("results")){
				// results stays null when the reply has no results tag.
				results = parseResults();
			}
		}
	}

}
