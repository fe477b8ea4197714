/*
 * Bundles a username, a published string and a Data record; only the Data has a getter, and the
 * other two are just held.
 */
package it.audi.connectionbox.data.gson;

import it.audi.connectionbox.data.Data;

public class GsonData {

	private String username;
	private String published;
	private Data data;
	
	public GsonData(String username, String published, Data p) {
		super();
		this.username = username;
		this.published = published;		
		this.data = p;
	}

	public Data getData() {
		return data;
	}
}
