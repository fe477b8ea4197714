/*
 * Holds one outgoing call: an endpoint, its string parameters and a shared bag of objects. The
 * same bag is handed to the expected response at construction, so both sides can see anything
 * either one puts into it.
 */
package com.lorvozo.mmc.net.engine;

import com.lorvozo.android.util.text.TextUtils;

import java.util.Hashtable;

public class Request {
	public String endpoint;
	public Hashtable<String, String> params;
	public AbstractResponse expectedResponse;
	public Hashtable<String, Object> bag;
	public static String endpointSuffix = "";
	private static String sdCardDir;

	/**
	 * The static endpointSuffix is read once here. Changing it later affects only requests built
	 * afterwards; for example, with suffix "?v" the endpoint "list" becomes "list?v".
	 */
	public Request(String endpoint, AbstractResponse expectedResponse) {
		params = new Hashtable<String, String>();
		bag = new Hashtable<String, Object>();
		this.endpoint = endpoint + endpointSuffix;
		this.expectedResponse = expectedResponse;
		if (expectedResponse != null) {
			expectedResponse.setBag(bag);
		}
	}

	/**
	 * Splits on "&", then cuts each pair at its first '=', so "a=1&b=x=y" gives a→"1" and b→"x=y".
	 * A repeated key keeps its last value, and a pair without '=' makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public void concatQueryString(String queryString) {
		String[] parametriValue = TextUtils.split(queryString, "&");

		for (int i = 0; i < parametriValue.length; i++) {
			int posEguale = parametriValue[i].indexOf('=');
			params.put(parametriValue[i].substring(0, posEguale),
					parametriValue[i].substring(posEguale + 1));

		}
	}

	public static String getSdCardDir() {
		return sdCardDir;
	}

	public static void setSdCardDir(String sdCardDir) {
		Request.sdCardDir = sdCardDir;
	}
}
