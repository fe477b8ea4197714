/*
 * Abstract response that only exposes a url and an FCS flag, both protected so that subclasses
 * fill them; they default to null and false.
 */
package com.lorvozo.mmc.net.endpoint;

import com.lorvozo.mmc.net.engine.AbstractResponse;

/**
 * Base of the responses that carry a content URL, filled by their parsers from the "url" tag and
 * its "fcs" attribute.
 */
public abstract class URLRetrieverResponse extends AbstractResponse {

	protected String url;
	protected boolean isFCS;

	public String getUrl() {
		return url;
	}

	public boolean isFCS() {
		return isFCS;
	}
}
