/*
 * A plain value holder: the constructor fixes the id, time and position, which getters read back,
 * while the discard flag is the only field changed later, through its setter.
 */
package com.evdario.model;

/**
 * One frame of a story timeline: its id, its time in seconds from the start and its place.
 */
public class TimelineInfoData {
	private String id;
	private int time;
	private double lat;
	private double lon;
	private boolean frameToDiscard;

	public TimelineInfoData(String id, int time, double lat, double lon) {
		this.id = id;
		this.time = time;
		this.lat = lat;
		this.lon = lon;
	}

	public String getId() {
		return id;
	}

	public int getTime() {
		return time;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public void setFrameToDiscard(boolean frameToDiscard) {
		this.frameToDiscard = frameToDiscard;
	}
}
