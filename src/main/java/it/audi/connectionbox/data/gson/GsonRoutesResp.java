/*
 * Adds a Routes list, which starts empty, to the base result check.
 */
package it.audi.connectionbox.data.gson;

import it.audi.connectionbox.data.Routes;

public class GsonRoutesResp extends GsonBaseResp{

	private Routes channels = new Routes();

	public Routes getChannels() {
		return channels;
	}
	
}
