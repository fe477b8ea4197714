/*
 * Stores the constructor's values; poiCount is kept as poi and seconds as duration, which
 * getDuration returns unchanged.
 */
package it.audi.connectionbox.data;

/**
 * The closing data of an itinerary: title, description, number of POIs and duration in seconds.
 */
public class Data {

	private String title;
	private String description;
	private int poi;
	private long duration;

	public Data(String title, String description, int poiCount, long seconds) {
		this.title = title;
		this.description = description;
		this.poi = poiCount;
		this.duration = seconds;
	}

	public int getPoi() {
		return poi;
	}

	public long getDuration() {
		return duration;
	}
}
