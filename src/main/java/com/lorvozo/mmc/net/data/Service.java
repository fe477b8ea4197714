/*
 * Serializable bean of a service's id, name, type, subscribed and mandatory flags, and an
 * expiration stored as a long. Only the id can be read back; every other field is write-only.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;

/**
 * A service of the session, with its subscription state.
 */
public class Service implements Serializable {

	private String ID;
	private String name;
	private String type;
	private boolean subscribed;
	private boolean mandatory;
	private long expiration;

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}
}
