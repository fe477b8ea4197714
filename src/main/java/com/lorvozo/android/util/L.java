/*
 * Logs the message at info level under the tag "L".
 */
package com.lorvozo.android.util;

import android.util.Log;

/**
 * Short-hand for one informational log line.
 */
public class L {

	public static void I(String message) {
		Log.i("L", message);
	}
}
