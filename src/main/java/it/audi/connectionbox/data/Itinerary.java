/*
 * Collects one Data record with ordered lists of Coord points and POI entries. The add methods
 * fill the lists and the count methods report their sizes.
 */
package it.audi.connectionbox.data;

import java.util.ArrayList;
import java.util.List;

public class Itinerary {

	private Data data;
	private List<Coord> listCoord = new ArrayList<Coord>();
	private List<POI> listPOI = new ArrayList<POI>();
	
	public void setData(Data data) {
		this.data = data;
	}
	
	public Data getData() {
		return data;
	}
	
	/**
	 * @return the listCoord
	 */
	public List<Coord> getListCoord() {
		// The getters return the live lists, so changes a caller makes show up here.
		return listCoord;
	}
	
	public List<POI> getListPOI() {
		return listPOI;
	}
	
	public void addPOIToList(POI poi) {
		listPOI.add(poi);
	}
	
	public void addCoordToList(Coord coord) {
		listCoord.add(coord);
	}
	
	public int getCoordListCount() {
		return listCoord.size();
	}
	
	public int getPOIListCount() {
		return listPOI.size();
	}
	
	public void clear() {
		// Empties both lists but keeps the Data reference.
		listPOI.clear();
		listCoord.clear();
	}
}
