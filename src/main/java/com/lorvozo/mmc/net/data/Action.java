/*
 * Plain serializable bean: each of its three string fields is set and read through its own
 * accessor, with no validation, defaults or derived values, and all start as null.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;

/**
 * An item's action: the schema of its text, its type (the endpoint, "xpath" or "url") and the
 * query string to send with it.
 */
public class Action implements Serializable {

	private String schema;
	private String type;
	private String queryString;

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}
}
