/*
 * Treats a response as successful when its result string is "OK" in any letter case.
 */
package it.audi.connectionbox.data.gson;

public class GsonBaseResp {

	private String result;
	
	public boolean isSuccess() {
		return "OK".compareToIgnoreCase(result) == 0;
	}
	
}
