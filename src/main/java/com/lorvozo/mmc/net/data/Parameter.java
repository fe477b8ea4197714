/*
 * Serializable name and value pair that can only be set, since there are no getters.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;

/**
 * A name and value pair of the client information.
 */
public class Parameter implements Serializable {

	private String name;
	private String value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
