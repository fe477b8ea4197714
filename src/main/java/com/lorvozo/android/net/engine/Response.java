/*
 * Holds the outcome of one task and passes it to its owning service. handleResponse stores the
 * data and then calls taskExecuted; handleError stores the error and then calls taskFailed. The
 * store comes before the call, so the service can read the result from this object. Tasks set the
 * canceled flag and headers.
 */
package com.lorvozo.android.net.engine;

import org.apache.http.Header;

public class Response {

	protected AbstractNetworkService service;

	protected byte[] data;
	private Throwable error;
	private boolean canceled;
	private Header[] responseHeaders;
	public void setResponseHeaders(Header[] responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	public Header[] getResponseHeaders() {
		return responseHeaders;
	}

	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * The service must be non-null, because both handlers call it.
	 */
	public Response(final AbstractNetworkService service) {
		this.service = service;
	}
	public Response(final AbstractNetworkService service,int id) {
		this.service = service;
		this.id=id;
	}

	public Throwable getError() {
		return this.error;
	}

	public byte[] getData() {
		return this.data;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public void handleError(final Throwable t) {
		this.error = t;
		this.service.taskFailed(this);
	}

	public void handleResponse(final byte[] data, final String contentType) {
		// data may be null, as with file downloads that write to disk instead.
		this.data = data;
		this.service.taskExecuted(this);
	}
}
