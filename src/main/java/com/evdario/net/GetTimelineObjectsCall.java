/*
 * Loads a page of timeline frames for a channel and converts them to TimelineObject items. start
 * builds the query URL and issues a GET under callerId. parseJSON optionally clears the shared
 * TimelineObjects list, caches every raw element in App.pushInfoJSON keyed by frameId, and builds
 * tObjects. onHttpDataReady posts 304 with the items or 305 with the error, and an HTTP failure
 * posts 305 with "GENERIC_ERROR".
 */
package com.evdario.net;

import android.os.Handler;

import com.utils.Utils;
import com.utils.net.HttpEngine;
import com.utils.net.HttpRequest;
import com.evdario.App;
import com.evdario.C;
import com.evdario.Logger;
import com.evdario.model.TimelineObject;
import com.evdario.model.TimelineObjects;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetTimelineObjectsCall extends BaseCall{

	public  int callerId = 1010;
	Vector<TimelineObject> tObjects;
	String error;
	/**
	 * Set by start and read by parseJSON, which runs later in the HTTP callback.
	 */
	private boolean shouldClearTimeline;

	public void start(Handler destination, String channelId,
			String startTimestamp, boolean shouldClearList) {
		this.destination = destination;
		this.shouldClearTimeline = shouldClearList;

		String url;
		url = "http://" + C.SERVICE_HOST + "/itv/public/mobile/contenthistory/getlistframe";
		url = url + "?channelId=" + channelId;

		// Example: channel "9", timestamp "100" and timeline id "t1" give
		// getlistframe?channelId=9&startTimestamp=100&timelineId=t1&itemsToLoadEachTime=50. Empty
		// values are left out, and the page size is always 50.
		if(!Utils.isStringEmpty(startTimestamp)) {
			url += "&startTimestamp=" + startTimestamp;
		}
		String timelineId = App.currentChannelInfo.getTimelineId();
		if(!Utils.isStringEmpty(timelineId)) {
			url = url+ "&timelineId=" + timelineId;
		}
		url += "&itemsToLoadEachTime=50";

		Logger.debug("JSON_TEST", "url= " + url);

		HttpEngine httpEngine = HttpEngine.getDefaultInstance();
		if (httpEngine != null) {
			requestId++;
			httpEngine.HttpGetData(callerId, this, url, null);
		}
	}

	private boolean parseJSON(String json) {
		Logger.debug("JSON_TEST", "json=" + json);
		if ("false".equalsIgnoreCase(json)) {
			return false;
		}
		try {
			// Clearing happens before the body is validated, so an error reply or an empty array
			// still leaves the shared list empty.
			if (shouldClearTimeline) {
				TimelineObjects.getInstance().clearFramesList();
			}

			JSONTokener tokenerTObjects =  new JSONTokener(json);
			JSONArray jsonObjArray = (JSONArray) tokenerTObjects.nextValue();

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

			tObjects = new Vector<TimelineObject>();

			for(int i=0; i < jsonObjArray.length(); i++){
				JSONObject obj = jsonObjArray.getJSONObject(i);

				String pushInfoJSON = obj.toString();
				Logger.debug("JSON_PUSH", pushInfoJSON);
				if(pushInfoJSON != null) {
					// The raw element is cached before its TimelineObject is built. getString
					// throws when frameId is missing, which fails the parse after earlier elements
					// were already cached.
					App.pushInfoJSON.put(obj.getString("frameId"), pushInfoJSON);
				}

				TimelineObject tObject = new TimelineObject(obj.getString("frameId"));
				// Both order and timestamp come from frameTimestamp.
				tObject.setOrder(Utils.getLongFromJSON(obj, "frameTimestamp"));
				tObject.setTimestamp(Utils.getLongFromJSON(obj, "frameTimestamp"));
				tObject.setTitle(Utils.getStringFromJSON(obj, "frameTitle"));

				String pushUser;
				pushUser = Utils.getStringFromJSON(obj, "pushUser");
				if(!Utils.isStringEmpty(pushUser)) {
					// A pushUser such as "alpha#7" splits into two parts and keeps "alpha". Values
					// with no '#' or with more than one keep their full text.
					String[] pushUserSplit =  pushUser.split("\\#");
					if(pushUserSplit.length == 2) {
						pushUser = pushUserSplit[0];
					}
				}

				tObject.setPushUser(pushUser);

				tObject.setImageUrl(Utils.getStringFromJSON(obj, "frameImageUrl"));

				tObjects.add(tObject);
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
			Utils.sendMessage(destination, 304, tObjects);
		} else {
			Utils.sendMessage(destination, 305, error);
		}
		return false;
	}

	@Override
	public boolean onHttpDataFailure(HttpRequest httpRequest) {
		Utils.sendMessage(destination, 305, "GENERIC_ERROR");
		return false;
	}

	public int getCallerId() {
		return callerId;
	}
}
