/*
 * Names a map from String keys to one DataPublishInfo each.
 */
package it.audi.connectionbox.data.usermap;

import it.audi.connectionbox.data.DataPublishInfo;

import java.util.HashMap;

public class DataUserMap extends HashMap<String, DataPublishInfo> {
	
	private static final long serialVersionUID = 1L;
	
}
