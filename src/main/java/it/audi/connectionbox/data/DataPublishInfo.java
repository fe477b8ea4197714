/*
 * Pairs a Data object with a publish-state string that callers can change later with
 * setPublishOnline.
 */
package it.audi.connectionbox.data;

import it.audi.connectionbox.Constants;

public class DataPublishInfo {

	private Data data;
	private String publishOnline;
	
	public DataPublishInfo(Data data, String publicOnline) {
		super();
		this.data = data;
		this.publishOnline = publicOnline;
	}
	
	public DataPublishInfo(Data data) {
		super();
		this.data = data;
		// Without an explicit state the item starts as Constants.PublishItinerary.OFFLINE until
		// setPublishOnline is called.
		this.publishOnline = Constants.PublishItinerary.OFFLINE;
	}

	/**
	 * @return the data
	 */
	public Data getData() {
		return data;
	}

	/**
	 * @return the publishOnline
	 */
	public String getPublishOnline() {
		return publishOnline;
	}

	/**
	 * @param publishOnline the publishOnline to set
	 */
	public void setPublishOnline(String publishOnline) {
		this.publishOnline = publishOnline;
	}
	
}
