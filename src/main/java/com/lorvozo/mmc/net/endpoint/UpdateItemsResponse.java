/*
 * Response to an item update whose body adds nothing beyond the base header and error parsing.
 * Completion and failure go to the connector's generic operation callbacks.
 */
package com.lorvozo.mmc.net.endpoint;

import com.lorvozo.mmc.net.MMCService;
import com.lorvozo.mmc.net.engine.AbstractResponse;

public class UpdateItemsResponse extends AbstractResponse {

	@Override
	protected void notifyCompleted(MMCService s) {
		s.getConnector().notifyOperationPerformed(this);
	}

	@Override
	protected void notifyFailed(MMCService s, Throwable t) {
		s.getConnector().notifyOperationFailed(this, t);
	}

}
