/*
 * Decodes with the platform decoder in DEFAULT mode and turns its IllegalArgumentException on bad
 * input into an IOException with the same message.
 */
package com.utils;

import java.io.IOException;

/**
 * Base64 decoding of the texts that the server sends encoded.
 */
public class Base64 {

	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
