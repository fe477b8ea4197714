/*
 * Gives a list of Route its own class name, so it can be used as a concrete type.
 */
package it.audi.connectionbox.data;

import java.util.ArrayList;

public class Routes extends ArrayList<Route> {
	
	private static final long serialVersionUID = 1L;
	
}
