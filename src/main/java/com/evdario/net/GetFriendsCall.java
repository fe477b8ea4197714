/*
 * Requests a user's relations from the service and turns the reply into user objects. start
 * records the handler and issues a GET under callerId. onHttpDataReady then runs parseJSON, which
 * fills users and also writes each relation's usernames into the UserRelations singleton. It posts
 * 326 with users or 327 with the error text, and an HTTP failure posts 327 with null.
 */
package com.evdario.net;

import android.os.Handler;

import com.utils.Utils;
import com.utils.net.HttpEngine;
import com.utils.net.HttpRequest;
import com.evdario.C;
import com.evdario.Logger;
import com.evdario.model.UserRelations;
import com.evdario.model.X2TVUser;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetFriendsCall extends BaseCall{

	/**
	 * Flat list of every user from all relation types together, rebuilt on each parse; the
	 * per-relation split is kept only in UserRelations.
	 */
	Vector<X2TVUser> users;
	private int callerId = 1018;
	/**
	 * Error text from the most recent user entry that carried an error key; it is sent with
	 * message 327 and keeps its value across parses on this instance.
	 */
	private String error;

	public void start(Handler destination,String username) {
		this.destination = destination;

		String url;
		url = "http://" + C.SERVICE_HOST + "/sc/public/mobile/user/get-relations";
		url = url + "?username=" + username;
		Logger.debug("JSON_TEST", "url= " + url);
		HttpEngine httpEngine = HttpEngine.getDefaultInstance();
		if (httpEngine != null) {
			requestId++;
			httpEngine.HttpGetData(callerId, this, url, null);
		}
	}

	/** 
	 * Parses the relations response, which is grouped by relation type,
	 * and stores the usernames of each relation in UserRelations.
	 */
	private boolean parseJSON(String json) {
		Logger.debug("JSON_TEST", "json=" + json);
		if ("false".equalsIgnoreCase(json)) {
			return false;
		}
		try {
			JSONTokener tokenerUsers = new JSONTokener(json);
			JSONObject jsonUsers = (JSONObject) tokenerUsers.nextValue();
			//We loop all the records in JSON response that is organized by type of relation
			JSONArray userRelations = jsonUsers.names();
			users = new Vector<X2TVUser>();
			// Each key is a relation type whose value must be an array of user objects. The
			// usernames collected for that type are stored in UserRelations after the inner loop.
			for(int index = 0; index < userRelations.length(); index ++){
				String typeRelation = userRelations.getString(index);
				JSONArray usersPerRelationJSON = jsonUsers.getJSONArray(typeRelation);

				Vector<String> usernameUsers = new Vector<String>();
				//We loop all the records per each typeRelation
				for (int j = 0; j < usersPerRelationJSON.length(); j++) {
					JSONObject userJSON = usersPerRelationJSON.getJSONObject(j);

					// An entry with an error key stops reading that relation. Its list from
					// UserRelations is emptied and given a single "error%" + message entry, and
					// then the loop breaks out.
					if (userJSON.has("error")) {
						if ((!Utils.isStringEmpty(this.error)) && index == 2) {
							return false;
						}
						error = Utils.getStringFromJSON(userJSON, "error");
						/* Replace the relation's list with an error marker */
						Vector<String> array = UserRelations.getInstance().getAllUsersForRelation(typeRelation);
						array.clear();
						array.add(0, "error%" + error);
						break;
					}

					X2TVUser user = new X2TVUser();
					user.setUsername(Utils.getStringFromJSON(userJSON, "username"));
					user.setDisplayName(Utils.getStringFromJSON(userJSON, "displayName"));
					user.setPictureUrl(Utils.getStringFromJSON(userJSON, "picture"));
					user.setMood(Utils.getStringFromJSON(userJSON, "mood"));
					user.setStatus(Utils.getStringFromJSON(userJSON, "status"));
					user.setRelation(Utils.getStringFromJSON(userJSON, "relation"));
					user.setPoints(Utils.getIntFromJSON(userJSON, "points"));
					// get throws JSONException when the key is absent, which fails the whole
					// parse. A string value is skipped, and anything else must be an object whose
					// name field is used.
					Object field = userJSON.get("isWatching");
					if (!(field instanceof String)) {
						JSONObject isWatchingJSON = userJSON.getJSONObject("isWatching");
						user.setIsWatching(Utils.getStringFromJSON(isWatchingJSON, "name"));
					}
					field = userJSON.get("lastWatched");
					if (!(field instanceof String)) {
						JSONObject lastWatchedJSON = userJSON.getJSONObject("lastWatched");
						user.setLastWatched(Utils.getStringFromJSON(lastWatchedJSON, "name"));
					}
					user.setLastTimeLogin(Utils.getLongFromJSON(userJSON, "lastLogin"));
					user.setFollowers(Utils.getIntFromJSON(userJSON, "followers"));
					user.setFollowings(Utils.getIntFromJSON(userJSON, "followings"));
					user.setFriends(Utils.getIntFromJSON(userJSON, "friends"));

					usernameUsers.add(user.getUsername());
					users.add(user);
				}

				UserRelations.getInstance().setUsersForRelation(typeRelation, usernameUsers);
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
			// On success users is sent; on failure the error text is sent, which may be null after
			// a "false" body or a parse exception.
			Utils.sendMessage(destination, 326, users);
		} else {
			Utils.sendMessage(destination, 327, error);
		}
		return false;
	}

	@Override
	public boolean onHttpDataFailure(HttpRequest httpRequest) {
		Utils.sendMessage(destination, 327, null);
		return false;
	}

	public int getCallerId() {
		return callerId;
	}
}
