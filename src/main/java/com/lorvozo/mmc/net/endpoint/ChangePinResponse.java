package com.lorvozo.mmc.net.endpoint;

import com.lorvozo.mmc.net.MMCService;
import com.lorvozo.mmc.net.engine.AbstractResponse;

/**
 * Rappresents the response of a PIN changing process into an object.
 *
 */
public class ChangePinResponse extends AbstractResponse {

	/**
	 * Completion and failure both go to the connector's generic operation callbacks, passing this
	 * response.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void notifyCompleted(MMCService service) {
		service.getConnector().notifyOperationPerformed(this);
	}

	@Override
	protected void notifyFailed(MMCService service, Throwable e) {
		service.getConnector().notifyOperationFailed(this, e);
		
	}

}
