/*
 * Serializable bean of four strings that all have setters; the type has no getter, so only the id,
 * text and info can be read back, and all start as null.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;

/**
 * A purchase option: its id (sent back with doPurchase), type, text and info.
 */
public class Option implements Serializable {

	private String ID;
	private String type;
	private String text;
	private String info;

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
