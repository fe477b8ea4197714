/*
 * Wraps one private SharedPreferences file chosen by name. Each getter passes its default straight
 * to SharedPreferences, which returns it for a missing key. Each setter writes one key and commits
 * it.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named SharedPreferences of the application, read with a default value for a missing key.
 */
public class AppStorage {
	private SharedPreferences prefs;

	/**
	 * Every AppStorage opened with the same name reads and writes the same file; the tests, for
	 * example, write credentials into "preferences".
	 */
	public AppStorage(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	/**
	 * commit writes synchronously, so the value is stored before the setter returns.
	 */
	public void setString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void setInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void setBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}
}
