/*
 * Stores the app's persistent settings in one private preference file: login credentials, flags,
 * access level, the list of users who accepted the terms, and per-user itinerary data. Callers use
 * the single shared instance from getInstance, and every getter and setter goes through a private
 * typed helper that opens the file, reads with a fixed default, or writes and commits at once.
 * Itinerary coordinates, POIs and publish data are each kept as one JSON map keyed by user id.
 * Each setter loads the whole map, changes one entry and writes the whole map back.
 */
package it.audi.connectionbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import it.audi.connectionbox.data.Coord;
import it.audi.connectionbox.data.DataPublishInfo;
import it.audi.connectionbox.data.POI;
import it.audi.connectionbox.data.usermap.CoordUserMap;
import it.audi.connectionbox.data.usermap.DataUserMap;
import it.audi.connectionbox.data.usermap.POIUserMap;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {

	/**
	 * Created on the first getInstance call and reused after that; it holds no cached values, so
	 * every call reads the preference file again.
	 */
	private static Settings instance;

	public static Settings getInstance() {
		if (instance == null) {
			instance = new Settings();
		}
		return instance;
	}

	/**
	 * All reads and writes go through this file from the application context, so values survive
	 * restarts and every caller sees the same data.
	 */
	protected SharedPreferences getSettings() {
		int SETTINGS_PRIVATE_MODE = Context.MODE_PRIVATE;
		String SETTINGS_NAME = "Settings";
		return AudiConnectionBoxApplication.getContext()
				.getSharedPreferences(SETTINGS_NAME, SETTINGS_PRIVATE_MODE);
	}

	/**
	 * A missing key reads as an empty string, which callers test with TextUtils.isEmpty to mean
	 * "never stored".
	 */
	private String getString(String tag) {
		return getSettings().getString(tag, "");
	}

	/**
	 * commit writes synchronously, so a read straight after this call already sees the new value.
	 */
	private void putString(String tag, String value) {
		SharedPreferences settings = getSettings();

		SharedPreferences.Editor editor = settings.edit();
		editor.putString(tag, value);
		editor.commit();
	}

	/**
	 * A missing key reads as false.
	 */
	private boolean getBoolean(String tag) {
		return getSettings().getBoolean(tag, false);
	}

	private void putBoolean(String tag, boolean value) {
		SharedPreferences settings = getSettings();

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(tag, value);
		editor.commit();
	}

	/**
	 * A missing key reads as -1, so getAccessLevel returns -1 until a level has been stored.
	 */
	private int getInteger(String tag) {
		return getSettings().getInt(tag, -1);
	}

	private void putInteger(String tag, int value) {
		SharedPreferences settings = getSettings();

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(tag, value);
		editor.commit();
	}

	/**
	 * Removes every key in the file, including the credentials, the terms-accepted list and all
	 * users' itineraries.
	 */
	public void clear() {
		SharedPreferences settings = getSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

	public String getUsername() {
		return getString("username");
	}

	public String getPassword() {
		return getString("password");
	}

	/**
	 * Two separate commits, so a failure between them can leave the new username with the old
	 * password.
	 */
	public void setCredentials(String username, String password) {
		putString("username", username);
		putString("password", password);
	}

	public void setUsername(String value) {
		putString("username", value);
	}

	public void setPassword(String value) {
		putString("password", value);
	}

	/**
	 * Appends {"username": name} to the "users" array and stores {"users":[...]}; it does not
	 * check for an existing entry, so a second call adds the name again, and an empty name stores
	 * nothing.
	 */
	public void setTANDCAccepted(String username) {
		if (!TextUtils.isEmpty(username)) {
			JSONArray jsonArray = null;
			JSONObject jsonObject = null;
			try {
				String jsonString = getString("termsAndConditionsAccepted");
				AudiConnectionBoxApplication.log
						.d("Settings isTANDCAccepted value: " + username
								+ " jsonString: " + jsonString);

				if (TextUtils.isEmpty(jsonString)) {
					jsonObject = new JSONObject();
					jsonArray = new JSONArray();
				} else {
					// If the stored object has no "users" array, getJSONArray throws, the error is
					// logged and nothing is written.
					jsonObject = new JSONObject(jsonString);
					jsonArray = jsonObject.getJSONArray("users");
				}

				JSONObject user = new JSONObject();
				user.put("username", username);
				jsonArray.put(user);

				jsonObject.put("users", jsonArray);
				putString("termsAndConditionsAccepted", jsonObject.toString());
			} catch (JSONException e) {
				AudiConnectionBoxApplication.log
						.e("Settings setTANDCAccepted " + e.getMessage());
			}
		}
	}

	public boolean isTANDCAccepted(String username) {
		boolean ret = false;

		try {
			String jsonString = getString("termsAndConditionsAccepted");
			AudiConnectionBoxApplication.log
					.d("Settings isTANDCAccepted username: " + username
							+ " jsonString: " + jsonString);

			// Returns false when nothing is stored yet or the name is empty, without parsing.
			if (!TextUtils.isEmpty(jsonString) && !TextUtils.isEmpty(username)) {
				JSONObject jsonObject = new JSONObject(jsonString);
				JSONArray jsonArray = jsonObject.getJSONArray("users");

				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject u = jsonArray.getJSONObject(i);
					if (u != null) {
						// An entry without "username" throws here, which ends the scan and returns
						// false even if a later entry would match.
						String s = u.getString("username");
						// The match is exact and case-sensitive.
						if (!TextUtils.isEmpty(s)
								&& username.compareTo(s) == 0) {
							ret = true;
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			AudiConnectionBoxApplication.log
					.e("Settings setTANDCAccepted " + e.getMessage());
		}

		return ret;
	}

	public boolean getRestaCollegato() {
		return getBoolean("restaCollegato");
	}

	public void setRestaCollegato(boolean value) {
		putBoolean("restaCollegato", value);
	}

	public boolean getFrecceInvisibili() {
		return getBoolean("frecceInvisibili");
	}

	public void setFrecceInvisibili(boolean value) {
		putBoolean("frecceInvisibili", value);
	}

	public void setItinerarioCoords(String uid, List<Coord> coords) {
		CoordUserMap existingcoords = getItinerarioCoords();

		if (existingcoords == null) {
			existingcoords = new CoordUserMap();
		}

		// The entry is stored first and then removed when the id is null or the list is null or
		// empty, so passing an empty list deletes that user's coordinates.
		existingcoords.put(uid, coords);
		if (uid == null || coords == null || coords.size() == 0) {
			existingcoords.remove(uid);
		}

		// The map is serialized with the shared Gson builder from Constants, and the getter reads
		// it back with the same builder.
		String json = Constants.gsonb.create().toJson(existingcoords);

		AudiConnectionBoxApplication.log
				.d("Settings setItinerarioCoords json: " + json);
		putString("itinerarioRoute", json);
	}

	/**
	 * Returns null when nothing has been stored, so the public overloads check for null before the
	 * lookup.
	 */
	private CoordUserMap getItinerarioCoords() {
		String json = getString("itinerarioRoute");
		AudiConnectionBoxApplication.log
				.d("Settings getItinerarioCoords json: " + json);
		CoordUserMap coords = null;

		if (!TextUtils.isEmpty(json)) {
			coords = Constants.gsonb.create().fromJson(json,
					CoordUserMap.class);
		}

		return coords;
	}

	/**
	 * Returns null both when no map exists and when this uid has no entry.
	 */
	public List<Coord> getItinerarioCoords(String uid) {
		CoordUserMap list = getItinerarioCoords();
		return list == null ? null : list.get(uid);
	}

	public void setItinerarioPOIs(String uid, List<POI> pois) {
		POIUserMap existingpois = getItinerarioPOIs();

		if (existingpois == null) {
			existingpois = new POIUserMap();
		}

		existingpois.put(uid, pois);
		if (uid == null || pois == null || pois.size() == 0) {
			existingpois.remove(uid);
		}

		String json = Constants.gsonb.create().toJson(existingpois);

		AudiConnectionBoxApplication.log
				.d("Settings setItinerarioPOIs json: " + json);
		putString("itinerarioPOI", json);
	}

	private POIUserMap getItinerarioPOIs() {
		String json = getString("itinerarioPOI");
		AudiConnectionBoxApplication.log
				.d("Settings getItinerarioPOIs json: " + json);
		POIUserMap pois = null;

		if (!TextUtils.isEmpty(json)) {
			pois = Constants.gsonb.create().fromJson(json,
					POIUserMap.class);
		}

		return pois;
	}

	public List<POI> getItinerarioPOIs(String uid) {
		POIUserMap list = getItinerarioPOIs();
		return list == null ? null : list.get(uid);
	}

	public void setItinerarioData(String uid, DataPublishInfo dpi) {
		DataUserMap existingdpi = getItinerarioData();

		if (existingdpi == null) {
			existingdpi = new DataUserMap();
		}

		existingdpi.put(uid, dpi);
		// Unlike coordinates and POIs, only a null value removes the entry; any non-null object is
		// kept.
		if (uid == null || dpi == null) {
			existingdpi.remove(uid);
		}

		String json = Constants.gsonb.create().toJson(existingdpi);

		AudiConnectionBoxApplication.log
				.d("Settings setItinerarioData json: " + json);
		putString("itinerarioData", json);
	}

	private DataUserMap getItinerarioData() {
		String json = getString("itinerarioData");
		AudiConnectionBoxApplication.log
				.d("Settings getItinerarioData json: " + json);
		DataUserMap data = null;

		if (!TextUtils.isEmpty(json)) {
			data = Constants.gsonb.create().fromJson(json,
					DataUserMap.class);
		}

		return data;
	}

	public DataPublishInfo getItinerarioData(String uid) {
		DataUserMap l = getItinerarioData();
		return l == null ? null : l.get(uid);
	}

	/**
	 * True when the user has publish data or a non-empty POI or coordinate list stored; false only
	 * when all three are absent or empty.
	 */
	public boolean pendingItinerario(String uid) {
		List<POI> pois = getItinerarioPOIs(uid);
		DataPublishInfo dpi = getItinerarioData(uid);
		List<Coord> coords = getItinerarioCoords(uid);
		boolean ret = true;

		if (dpi == null && (pois == null || pois.isEmpty())
				&& (coords == null || coords.isEmpty()))
			ret = false;

		AudiConnectionBoxApplication.log.d("Settings pendingItinerario ret: "
				+ ret);
		return ret;
	}

	/**
	 * Each setter reloads and commits its own map, so this makes three separate writes.
	 */
	public void clearItinerario(String uid) {
		setItinerarioCoords(uid, null);
		setItinerarioPOIs(uid, null);
		setItinerarioData(uid, null);
	}

	public void setAccessLevel(int value) {
		putInteger("access_level", value);
	}

	public int getAccessLevel() {
		return getInteger("access_level");
	}
}
