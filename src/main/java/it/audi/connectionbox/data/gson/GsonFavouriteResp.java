/*
 * Holds a channel id and a status string; the operation counts as successful when status is "OK",
 * ignoring case.
 */
package it.audi.connectionbox.data.gson;

public class GsonFavouriteResp {

	private String channelId;
	private String status;
	
	public String getChannelId() {
		return channelId;
	}
	public boolean isOperationSuccess() {
		return "OK".compareToIgnoreCase(status) == 0;
	}
	
}
