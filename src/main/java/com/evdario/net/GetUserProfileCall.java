/*
 * Fetches one user's profile and adds it to the shared X2TVUsers store. start remembers the
 * requested username and handler and issues a GET under caller id 1014. parseJSON builds an
 * X2TVUser from the reply object. onHttpDataReady then posts 318 with the requested username, not
 * a parsed one, or 319 with the error text, and an HTTP failure posts 319 with null.
 */
package com.evdario.net;

import android.os.Handler;

import com.utils.Utils;
import com.utils.net.HttpEngine;
import com.utils.net.HttpRequest;
import com.evdario.C;
import com.evdario.Logger;
import com.evdario.model.X2TVUser;
import com.evdario.model.X2TVUsers;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetUserProfileCall extends BaseCall{

	private String error;
	private String username;

	public void start(Handler destination, String username) {
		this.destination = destination;
		this.username = username;

		String url;
		url = "http://" + C.SERVICE_HOST + "/sc/public/mobile/user/get-profile";
		url = url + "?username=" + username;
		Logger.debug("JSON_TEST", "url= " + url);
		HttpEngine httpEngine = HttpEngine.getDefaultInstance();
		if (httpEngine != null) {
			requestId++;
			httpEngine.HttpGetData(1014, this, url, null);
		}
	}

	private boolean parseJSON(String json) {
		Logger.debug("JSON_TEST", "json=" + json);
		if ("false".equalsIgnoreCase(json)) {
			return false;
		}

		try {
			X2TVUser user;
			JSONTokener tokenerUsers = new JSONTokener(json);
			JSONObject jsonUser = (JSONObject) tokenerUsers.nextValue();
			// An empty object fails. An error reply is recognised only when error is the first
			// name returned by names().
			if (jsonUser.length() < 1) {
				return false;
			}

			Object name = jsonUser.names().get(0);
			if ("error".equals(name)) {
				error = Utils.getStringFromJSON(jsonUser, "error");
				return false;
			}

			user = new X2TVUser();
			user.setUsername(Utils.getStringFromJSON(jsonUser, "username"));
			user.setDisplayName(Utils.getStringFromJSON(jsonUser, "displayName"));
			user.setPictureUrl(Utils.getStringFromJSON(jsonUser, "picture"));
			user.setMood(Utils.getStringFromJSON(jsonUser, "mood"));
			user.setStatus(Utils.getStringFromJSON(jsonUser, "status"));
			user.setRelation(Utils.getStringFromJSON(jsonUser, "relation"));
			user.setPoints(Utils.getIntFromJSON(jsonUser, "points"));
			// Any exception while reading isWatching is swallowed, so a missing or non-object
			// value leaves it unset while the rest of the profile still loads.
			try {
				JSONObject isWatchingJSON = jsonUser.getJSONObject("isWatching");
				user.setIsWatching(Utils.getStringFromJSON(isWatchingJSON, "name"));
			} catch (Exception e) {}
			user.setLastTimeLogin(Utils.getLongFromJSON(jsonUser, "lastLogin"));
			user.setFollowers(Utils.getIntFromJSON(jsonUser, "followers"));
			user.setFollowings(Utils.getIntFromJSON(jsonUser, "followings"));
			user.setFriends(Utils.getIntFromJSON(jsonUser, "friends"));

			// Reached only when every earlier field read succeeded, so a failed parse adds nothing
			// to the store.
			X2TVUsers.getInstance().addX2TVUser(user);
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
			// The message carries the username passed to start rather than the user object, which
			// was already put into X2TVUsers.
			Utils.sendMessage(destination, 318, this.username);
		} else {
			Utils.sendMessage(destination, 319, this.error);
		}
		return false;
	}

	@Override
	public boolean onHttpDataFailure(HttpRequest httpRequest) {
		Utils.sendMessage(destination, 319, null);
		return false;
	}
}
