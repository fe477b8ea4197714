/*
 * Wraps a POI with a username. When the POI has a binary set, the constructor also runs
 * Utils.convertBase64 on that file.
 */
package it.audi.connectionbox.data.gson;

import android.text.TextUtils;

import it.audi.connectionbox.Utils;
import it.audi.connectionbox.data.POI;

import java.io.File;
import java.net.URI;

public class GsonPOI {
	
	private String username;
	private POI poi;
	private String distance = "";
	private String duration = "";
	
	public GsonPOI(String username, POI p) {
		super();
		this.username = username;
		this.poi = p;
		
		// The binary string must be an absolute file URI, or URI.create or new File(URI) throws
		// IllegalArgumentException.
		if(!TextUtils.isEmpty(p.getBinary())) {
			File binary = new File(URI.create(p.getBinary()));
			Utils.convertBase64(binary, Utils.getTempPoiFile());
		}
	}
	
	public POI getPoi() {
		return poi;
	}

}
