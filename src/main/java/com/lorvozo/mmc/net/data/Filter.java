/*
 * Describes one name/value comparison. condition indexes SYMBOLS, so FILTER_GT (1) prints as '>'.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;

public class Filter implements Serializable {
	public static final int FILTER_EQUALS = 0;
	public static final int FILTER_GT = 1;
	public static final int FILTER_LT = 2;

	public static final char[] SYMBOLS = {'=', '>', '<'};
	
	public String name;
	public String value;
	public int condition;
}
