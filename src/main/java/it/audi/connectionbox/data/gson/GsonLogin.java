/*
 * Carries a username and password pair, set once in the constructor, with no accessors.
 */
package it.audi.connectionbox.data.gson;

public class GsonLogin {
	
	private String username;
	private String password;
	
	public GsonLogin(String username, String password) {
		super();
		this.username = username;
		this.password = password;
	}

}
