/*
 * Reads a single item out of the item page reply through the inner parser, which fills the item
 * field, and hands the response to the service connector on success or failure.
 */
package com.lorvozo.mmc.net.endpoint;

import com.lorvozo.mmc.net.MMCService;
import com.lorvozo.mmc.net.data.Item;
import com.lorvozo.mmc.net.engine.AbstractResponse;

/**
 * Response holding the item returned by the item page request.
 *
 */
public class GetItemPageResponse extends AbstractResponse {
	
	private Item item;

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
		return new GetItemPageResponseParser();
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}
	
	private class GetItemPageResponseParser extends ResponseParser {

		@Override
		protected void parseResponseBody(String body) throws Exception {
			// Any other tag is ignored, so item stays null when the reply holds no item element.
			if(body.equals("item")){
				setItem(parseItem(null));
			}
		}
		
	}

}
