/*
 * Gives a map from String keys to lists of Coord its own class name.
 */
package it.audi.connectionbox.data.usermap;

import it.audi.connectionbox.data.Coord;

import java.util.HashMap;
import java.util.List;

public class CoordUserMap extends HashMap<String, List<Coord>> {
	
	private static final long serialVersionUID = 1L;
	
}
