/*
 * Represents the result of a file download: completion or failure is reported to the service
 * connector, and no body parser is supplied, since getParser returns null. The innerLoop flag is
 * only stored here and is set and read by callers.
 */
package com.lorvozo.mmc.net.endpoint;

import com.lorvozo.mmc.net.MMCService;
import com.lorvozo.mmc.net.engine.AbstractResponse;

/**
 * Response of a file download operation.
 *
 */
public class DownloadFileResponse extends AbstractResponse {
	
	protected boolean innerLoop;
	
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
		return null;
	}
	public boolean isInnerLoop() {
		return innerLoop;
	}

	public void setInnerLoop(boolean innerLoop) {
		this.innerLoop = innerLoop;
	}

}
