/*
 * Names a map from String keys to lists of POI.
 */
package it.audi.connectionbox.data.usermap;

import it.audi.connectionbox.data.POI;

import java.util.HashMap;
import java.util.List;

public class POIUserMap extends HashMap<String, List<POI>> {

	private static final long serialVersionUID = 1L;

}
