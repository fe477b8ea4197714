/*
 * Singleton placeholder object. Because the constructor is private, __ is its only instance.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;

public class NullObject implements Serializable {

	public static final NullObject __ = new NullObject();

	private NullObject() {
		super();
	}
	
}
