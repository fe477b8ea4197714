/*
 * start sends a GET for one channel id. The reply is parsed as a JSON object by parseChannel,
 * which GetChannelsCall reuses for each element of its lists, so both calls read the same field
 * names. Any reply that reaches onHttpDataReady ends in a single 302 message.
 */
package com.evdario.net;

import android.os.Handler;

import com.utils.Utils;
import com.utils.net.HttpEngine;
import com.utils.net.HttpRequest;
import com.evdario.C;
import com.evdario.Logger;
import com.evdario.model.ChannelInfo;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Loads one channel's info. Answers 302 with the ChannelInfo, or with null when the server
 * does not know the channel; on a network failure 303 after a delay, on which App asks again.
 */
public class GetChannelCall extends BaseCall {

	/**
	 * Stays null when the reply holds an "error" key or cannot be parsed.
	 */
	private ChannelInfo channelInfo;

	public void start(Handler destination, String channelId) {
		this.destination = destination;

		// The channel id goes into the query unencoded.
		String url = C.url.getChannel + "?channelId=" + channelId;
		HttpEngine httpEngine = HttpEngine.getDefaultInstance();
		if (httpEngine != null) {
			Logger.debug(getClass().getName(), url);
			requestId++;
			httpEngine.HttpGetData(C.net_2.call_id_getchannel, this, url, null);
		}
	}

	/**
	 * One channel object of the server's replies, as GetChannelsCall also reads them.
	 */
	static ChannelInfo parseChannel(JSONObject json) {
		// The id is the constructor argument, and GetChannelsCall keys its maps by it: two
		// channels with the same id in one section leave the later one's data at the earlier one's
		// place.
		ChannelInfo ch = new ChannelInfo(Utils.getStringFromJSON(json, "id"));
		ch.setOrder(Utils.getIntFromJSON(json, "order"));
		ch.setName(Utils.getStringFromJSON(json, "name"));
		ch.setImageUrl(Utils.getStringFromJSON(json, "image"));
		ch.setDescription(Utils.getStringFromJSON(json, "description"));
		ch.setStreamingType(Utils.getStringFromJSON(json, "streamingType"));
		ch.setStreamingUrl(Utils.getStringFromJSON(json, "streamingUrl"));
		ch.setStreamingUrlHigh(Utils.getStringFromJSON(json, "streamingUrlHigh"));
		ch.setSubtitle(Utils.getStringFromJSON(json, "subtitle"));
		ch.setTimelineId(Utils.getStringFromJSON(json, "timelineId"));
		ch.setMode(Utils.getStringFromJSON(json, "mode"));
		ch.setLanguage(Utils.getStringFromJSON(json, "language"));
		ch.setCountry(Utils.getStringFromJSON(json, "country"));
		ch.setFavorite(Utils.getBooleanFromJSON(json, "favorite"));
		return ch;
	}

	@Override
	public boolean onHttpDataReady(HttpRequest httpRequest) {
		String json = new String(httpRequest.httpContent);
		Logger.debug(getClass().getName(), "json=" + json);
		try {
			JSONObject jsonChannel = (JSONObject) new JSONTokener(json).nextValue();
			// An "error" key skips parsing, so the 302 below carries null, the unknown-channel
			// answer.
			if (!jsonChannel.has("error")) {
				channelInfo = parseChannel(jsonChannel);
			}
		} catch (Exception e) {
			Logger.debug(getClass().getName(), "Error in parseJSON(): json=" + json, e);
		}

		// Reached after success, a server error and a parse error alike, so the handler has to
		// treat a null object as not found.
		Utils.sendMessage(destination, 302, channelInfo);
		return false;
	}

	@Override
	public boolean onHttpDataFailure(HttpRequest httpRequest) {
		Logger.debug(getClass().getName(), "Http response code = " + httpRequest.httpResponseCode);
		// The retry delay goes to sendMessage, so the 303 arrives C.net_2.ls_retry_delay later,
		// with the HTTP status in arg1.
		Utils.sendMessage(destination, 303, null, httpRequest.httpResponseCode, 0, C.net_2.ls_retry_delay);
		return false;
	}
}
