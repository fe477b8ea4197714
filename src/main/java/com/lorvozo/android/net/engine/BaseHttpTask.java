/*
 * Hands each result straight to a Response: on success the headers stored by the base class and
 * then the body, on failure the Throwable.
 */
package com.lorvozo.android.net.engine;

import org.apache.http.Header;
import org.apache.http.impl.client.DefaultHttpClient;

public class BaseHttpTask extends AbstractHttpTask {
	
	protected Response response;
	
	public BaseHttpTask(Request request, Response response, DefaultHttpClient httpClient) {
		super(request, httpClient);
		this.response = response;
	}
	
	public BaseHttpTask(Request request, Response response) {
		this(request);
		this.response = response;
	}
	
	public BaseHttpTask(Request request) {
		super(request);
	}

	@Override
	protected AbstractHttpTask clone() {
		// The copy shares request and response but builds its own client on run, since the
		// original's client is not passed on.
		BaseHttpTask clone = new BaseHttpTask(request, response);
		return clone;
	}

	@Override
	protected void handleError(Throwable t) {
		response.handleError(t);
	}

	@Override
	protected void handleResponse(byte[] data, String contentType)
			throws Exception {
		Header[] headers = this.getResponseHeaders();
		response.setResponseHeaders(headers);
		response.handleResponse(data, contentType);
	}
}
