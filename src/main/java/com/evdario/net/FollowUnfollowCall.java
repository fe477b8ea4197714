/*
 * Shared GET logic for the follow and unfollow calls: subclasses build the full url and pass the
 * id, which is kept only to be sent back on success. The reply body is read as text, not parsed.
 */
package com.evdario.net;

import android.os.Handler;

import com.utils.Utils;
import com.utils.net.HttpEngine;
import com.utils.net.HttpRequest;
import com.evdario.Logger;

/**
 * Follows or unfollows something for the signed-in user. Answers 320 with its id, or 321 when the
 * server answers "false" or an error.
 */
abstract class FollowUnfollowCall extends BaseCall {

	private String id;

	protected void start(Handler destination, int callId, String url, String id) {
		this.destination = destination;
		this.id = id;

		HttpEngine httpEngine = HttpEngine.getDefaultInstance();
		if (httpEngine != null) {
			Logger.debug(getClass().getName(), url);
			requestId++;
			httpEngine.HttpGetData(callId, this, url, null);
		}
	}

	@Override
	public boolean onHttpDataReady(HttpRequest httpRequest) {
		String json = new String(httpRequest.httpContent);
		// A trimmed body of "false" in any case, or any body holding the quoted key "error",
		// counts as a refusal and carries the raw body; anything else, including an empty body,
		// counts as success.
		if ("false".equalsIgnoreCase(json.trim()) || json.contains("\"error\"")) {
			Utils.sendMessage(destination, 321, json);
		} else {
			Utils.sendMessage(destination, 320, id);
		}
		return false;
	}

	@Override
	public boolean onHttpDataFailure(HttpRequest httpRequest) {
		// A network failure sends 321 with no object, which tells it apart from a server refusal,
		// since that one carries the body.
		Utils.sendMessage(destination, 321, null);
		return false;
	}
}
