package com.evdario.net;

import android.os.Handler;

import com.utils.Utils;
import com.utils.net.HttpEngine;
import com.utils.net.HttpRequest;
import com.evdario.C;
import com.evdario.Logger;

/**
 * Follows or unfollows a channel for the signed-in user. Answers 320 with the channel id, or 321
 * when the server answers "false" or an error.
 */
public class FollowUnfollowChannelCall extends BaseCall {

	private String channelId;

	public void start(Handler destination, boolean follow, String channelId) {
		this.destination = destination;
		this.channelId = channelId;

		String url = (follow ? C.url.channelFollow : C.url.channelUnfollow) + "?channelId=" + channelId;
		HttpEngine httpEngine = HttpEngine.getDefaultInstance();
		if (httpEngine != null) {
			Logger.debug(getClass().getName(), url);
			requestId++;
			httpEngine.HttpGetData(C.net_2.call_id_follow_unfollow_channel, this, url, null);
		}
	}

	@Override
	public boolean onHttpDataReady(HttpRequest httpRequest) {
		String json = new String(httpRequest.httpContent);
		if ("false".equalsIgnoreCase(json.trim()) || json.contains("\"error\"")) {
			Utils.sendMessage(destination, 321, json);
		} else {
			Utils.sendMessage(destination, 320, channelId);
		}
		return false;
	}

	@Override
	public boolean onHttpDataFailure(HttpRequest httpRequest) {
		Utils.sendMessage(destination, 321, null);
		return false;
	}
}
