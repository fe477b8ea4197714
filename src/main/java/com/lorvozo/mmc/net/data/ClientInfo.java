/*
 * Serializable bean that only collects Parameter objects in insertion order; the list starts empty
 * and has no getter.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The client information parameters of a status response.
 */
public class ClientInfo implements Serializable {

	private ArrayList<Parameter> parameters = new ArrayList<Parameter>();

	public void addParameter(Parameter parameter) {
		parameters.add(parameter);
	}
}
