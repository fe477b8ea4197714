/*
 * Packs a user's coordinate track and POI coordinates together with a display name and a duration.
 */
package it.audi.connectionbox.data.gson;

import it.audi.connectionbox.data.Coord;

import java.util.List;

public class GsonXY {
	
	private String username;
	private String audiuser;
	private List<Coord> xy;
	private List<Coord> poiCoordinates;
	private String status = "0";
	private String distance = "0.0";
	private String duration = "0.0";
	
	public GsonXY(String username, String displayName, List<Coord> listCoord, List<Coord> poiCoordinates, long duration) {
		super();
		this.username = username;
		this.audiuser = displayName;
		this.xy = listCoord;
		// The long duration becomes its decimal text, e.g. 125 gives "125", while status and
		// distance keep "0" and "0.0".
		this.duration = String.valueOf(duration);
		this.poiCoordinates = poiCoordinates;		
	}
	
}
