/*
 * Serializable bean of three strings set by their setters; only the scope can be read back, since
 * action and target have no getters.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;

/**
 * A command that the server sends with the session, kept by its scope.
 */
public class Cmd implements Serializable {

	private String action;
	private String target;
	private String scope;

	public void setAction(String action) {
		this.action = action;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
