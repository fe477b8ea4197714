/*
 * Reports completion and failure to the connector of the service it is given, and keeps the byte
 * array from handleData for getData. The id and dataObject are stored and returned unchanged,
 * giving a caller a place to tag the response.
 */
package com.lorvozo.mmc.net.endpoint;

import com.lorvozo.mmc.net.MMCService;
import com.lorvozo.mmc.net.engine.AbstractResponse;

/**
 * Response of an image download: not parsed as XML, the PNG bytes arrive in handleData.
 */
public class GetImageResponse extends AbstractResponse {

	private String id;
	private Object dataObject;
	private byte[] data;

	@Override
	protected void notifyCompleted(MMCService service) {
		service.getConnector().notifyOperationPerformed(this);
	}

	@Override
	protected void notifyFailed(MMCService service, Throwable reason) {
		service.getConnector().notifyOperationFailed(this, reason);
	}

	@Override
	public void handleData(byte[] data) throws Exception {
		// Keeps the array reference as given; a later call replaces it.
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Object getDataObject() {
		return dataObject;
	}

	public void setDataObject(Object dataObject) {
		this.dataObject = dataObject;
	}
}
