/*
 * Holds one point as latitude and longitude. Neither constructor sets the time, so t stays 0 until
 * setT is called; the Location constructor copies only the position.
 */
package it.audi.connectionbox.data;

import android.location.Location;

/**
 * One recorded point of an itinerary: latitude, longitude and the time of the fix (ms).
 */
public class Coord {

	private double lat;
	private double lng;
	private long t;

	public Coord(Location location) {
		this(location.getLatitude(), location.getLongitude());
	}

	public Coord(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public long getT() {
		return t;
	}

	public void setT(long t) {
		this.t = t;
	}
}
