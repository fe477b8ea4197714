/*
 * Pages through a user's activity feed and turns each entry into a UserActivity. start records the
 * handler, builds the URL with an optional limit and start cursor, and issues a GET under
 * callerId. onHttpDataReady parses the reply and posts 328 with the list or 329 with lastResult,
 * while an HTTP failure posts 329 with null. So a 329 carries true for an empty page, null for a
 * transport failure, and otherwise the current lastResult.
 */
package com.evdario.net;

import android.os.Handler;

import com.utils.Utils;
import com.utils.net.HttpEngine;
import com.utils.net.HttpRequest;
import com.evdario.C;
import com.evdario.Logger;
import com.evdario.model.UserActivity;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetUserActivitiesCall extends BaseCall{

	private int callerId = 1019;
	Vector<UserActivity> userActivities;
	/**
	 * Set to true only when a page comes back empty. Nothing here resets it, so once true it stays
	 * true for this instance.
	 */
	private boolean lastResult = false;

	//Builds the activities URL and starts the HTTP request.
	public void start(Handler destination, String username, String start, int limit) {
		this.destination = destination;

		String url;
		url = "http://" + C.SERVICE_HOST + "/sc/public/mobile/user/get-activities";
		url = url + "?username=" + username;

		// Example: username "u", limit 20 and start "abc" give
		// get-activities?username=u&limit=20&start=abc. A limit of zero or less and an empty start
		// are left out.
		if(limit > 0) {
			url += "&limit=" + limit;
		}

		if(!Utils.isStringEmpty(start)) {
			url = url + "&start=" + start;
		}

		Logger.debug("JSON_TEST", "url= " + url);

		HttpEngine httpEngine = HttpEngine.getDefaultInstance();
		if (httpEngine != null) {
			requestId++;
			httpEngine.HttpGetData(callerId, this, url, null);
		}
	}

	/** 
	 * Parses the user activities response.
	 * An empty list sets lastResult and counts as a failure.
	 */
	private boolean parseJSON(String json) {
		Logger.debug("JSON_TEST", "json=" + json);
		// A literal "false" body fails without touching lastResult.
		if ("false".equalsIgnoreCase(json)) {
			return false;
		}
		try {
			JSONTokener tokenerActivities =  new JSONTokener(json);
			JSONObject jsonObjUserActivities = (JSONObject) tokenerActivities.nextValue();

			//The activities are under the first key of the response
			JSONArray jsonObjArray = jsonObjUserActivities.getJSONArray(jsonObjUserActivities.names().getString(0));

			if (jsonObjArray.length() < 1) {
				lastResult = true;
				return false;
			}

			// Rebuilt only for a non-empty page, then sent with message 328.
			userActivities = new Vector<UserActivity>();
			for(int i=0; i < jsonObjArray.length(); i++){
				JSONObject obj = jsonObjArray.getJSONObject(i);

				UserActivity uActivity = new UserActivity();
				uActivity.setId(Utils.getStringFromJSON(obj, "id"));
				uActivity.setType(Utils.getStringFromJSON(obj, "type"));
				uActivity.setUrlUserImage(Utils.getStringFromJSON(obj, "userImage"));
				uActivity.setUsername(Utils.getStringFromJSON(obj, "username"));
				uActivity.setDisplayName(Utils.getStringFromJSON(obj, "displayName"));
				uActivity.setTimestamp(Utils.getLongFromJSON(obj, "timestamp"));
				uActivity.setActivityString(Utils.getStringFromJSON(obj, "activityString"));
				uActivity.setMessage(Utils.getStringFromJSON(obj, "message"));
				uActivity.setUrlActionThumb(Utils.getStringFromJSON(obj, "actionThumb"));
				uActivity.setFrameId(Utils.getStringFromJSON(obj, "frameId"));
				uActivity.setUrlFrameThumb(Utils.getStringFromJSON(obj, "frameThumb"));
				uActivity.setFrameTitle(Utils.getStringFromJSON(obj, "frameTitle"));
				uActivity.setIconLabel(Utils.getStringFromJSON(obj, "iconLabel"));

				uActivity.setChannelTitle(Utils.getStringFromJSON(obj, "channelTitle"));
				uActivity.setChannelId(Utils.getStringFromJSON(obj, "channelId"));
				uActivity.setUrlChannelThumb(Utils.getStringFromJSON(obj, "channelThumb")); 
				uActivity.setActionLabel(Utils.getStringFromJSON(obj, "actionLabel")); 
				uActivity.setIconId(Utils.getStringFromJSON(obj, "iconId"));
				uActivity.setPageId(Utils.getStringFromJSON(obj, "pageId"));

				userActivities.add(uActivity);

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
			Utils.sendMessage(destination, 328, userActivities);
		} else {
			// lastResult takes the place of an error text here. It is false unless some earlier
			// parse on this instance saw an empty page.
			Utils.sendMessage(destination, 329, lastResult);
		}
		return false;
	}

	@Override
	public boolean onHttpDataFailure(HttpRequest httpRequest) {
		Utils.sendMessage(destination, 329, null);
		return false;
	}

	public int getCallerId() {
		return callerId;
	}
}
