/*
 * Serializable base class holding one string id, protected so subclasses can set it directly.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;

/**
 * Base of the data objects that the server identifies by an id.
 */
public class Data implements Serializable {

	protected String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
