package com.evdario.net;

import android.os.Handler;

import com.utils.Utils;
import com.utils.net.HttpEngine;
import com.utils.net.HttpRequest;
import com.evdario.C;
import com.evdario.Logger;

/**
 * Follows or unfollows another user for the signed-in user. Answers 320 with the username, or 321
 * when the server answers "false" or an error.
 */
public class FollowUnfollowUserCall extends BaseCall {

	private String username;

	public void start(Handler destination, boolean follow, String username) {
		this.destination = destination;
		this.username = username;

		String url = (follow ? C.url.userFollow : C.url.userUnfollow) + "?username=" + username;
		HttpEngine httpEngine = HttpEngine.getDefaultInstance();
		if (httpEngine != null) {
			Logger.debug(getClass().getName(), url);
			requestId++;
			httpEngine.HttpGetData(C.net_2.call_id_follow_unfollow_user, this, url, null);
		}
	}

	@Override
	public boolean onHttpDataReady(HttpRequest httpRequest) {
		String json = new String(httpRequest.httpContent);
		if ("false".equalsIgnoreCase(json.trim()) || json.contains("\"error\"")) {
			Utils.sendMessage(destination, 321, json);
		} else {
			Utils.sendMessage(destination, 320, username);
		}
		return false;
	}

	@Override
	public boolean onHttpDataFailure(HttpRequest httpRequest) {
		Utils.sendMessage(destination, 321, null);
		return false;
	}
}
