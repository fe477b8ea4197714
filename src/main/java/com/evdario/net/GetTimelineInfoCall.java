/*
 * Fetches timeline info points from a URL supplied by the caller and converts the JSON array reply
 * into TimelineInfoData records. start stores the destination handler and issues a GET under
 * caller id 1020. onHttpDataReady parses the reply and posts 330 with the list or 331 with the
 * error text, and an HTTP failure posts 331 with null.
 */
package com.evdario.net;

import android.os.Handler;

import com.utils.Utils;
import com.utils.net.HttpEngine;
import com.utils.net.HttpRequest;
import com.evdario.Logger;
import com.evdario.model.TimelineInfoData;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetTimelineInfoCall extends BaseCall{

	/**
	 * Rebuilt only once the array passes the error check, then sent with message 330.
	 */
	Vector<TimelineInfoData> infoData;
	private String error;

	public void start(Handler destination, String url) {
		this.destination = destination;
		Logger.debug("JSON_TEST", "url= " + url);
		System.out.println("########################## url"+url);

		HttpEngine httpEngine = HttpEngine.getDefaultInstance();
		if (httpEngine != null) {
			requestId++;
			httpEngine.HttpGetData(1020, this, url, null);
		}
	}

	/**
	 * Returns false for a literal "false" body, a reply that is not an array, an empty array or an
	 * error in the first element. Only the first element is checked for an error key.
	 */
	private boolean parseJSON(String json) {
		Logger.debug("JSON_TEST", "json=" + json);
		System.out.println("########################## THISSSSSSSSSSSSSSSSSSSSSSS"+json);
		if ("false".equalsIgnoreCase(json)) {
			return false;
		}
		try {
			JSONTokener tokenerTInfo =  new JSONTokener(json);
			JSONArray jsonObjArray = (JSONArray) tokenerTInfo.nextValue();

			//An empty array is a failure; an error comes as the first element of the array.
			if (jsonObjArray.length() < 1) {
				return false;
			} else {
				JSONObject errorJSON = jsonObjArray.getJSONObject(0);
				if (errorJSON.has("error")) {
					error = Utils.getStringFromJSON(errorJSON, "error");
				
					return false;
				}
			}

			infoData = new Vector<TimelineInfoData>();

			// Each element yields id, time, latitude and longitude, read through the Utils helpers
			// and kept in response order.
			for(int i=0; i < jsonObjArray.length(); i++){
				JSONObject tInfoJSON = jsonObjArray.getJSONObject(i);

				String id = Utils.getStringFromJSON(tInfoJSON, "id"); 
				int time = Utils.getIntFromJSON(tInfoJSON, "time");
				double latitude = Utils.getDoubleFromJSON(tInfoJSON, "latitude");
				double longitude = Utils.getDoubleFromJSON(tInfoJSON, "longitude");

				TimelineInfoData tInfo = new TimelineInfoData(id, time, latitude, longitude);

				infoData.add(tInfo);
			}
		} catch (JSONException e) {
			Logger.debug(getClass().getName(),
					"Error in parseJSON(): json=" + json, e);
			return false;
		} 
		catch(ClassCastException cc) {
			Logger.debug(getClass().getName(),
					"Error in parseJSON(): json=" + json, cc);
			return false;
		}
		
		return true;
	}

	@Override
	public boolean onHttpDataReady(HttpRequest httpRequest) {
		String json = new String(httpRequest.httpContent);
		boolean result = this.parseJSON(json);
		if (result) {
			Utils.sendMessage(destination, 330, infoData);
		} else {
			Utils.sendMessage(destination, 331, error);
		}
		return false;
	}

	@Override
	public boolean onHttpDataFailure(HttpRequest httpRequest) {
		Utils.sendMessage(destination, 331, null);
		return false;
	}
}
