/*
 * start picks the endpoint from the channel type, appends the offset, the follower and an encoded
 * search term, and sends a GET. parseJSON hands each section of the reply to the ChannelsInfo
 * singleton and counts the channels. onHttpDataReady turns that count into the message: a positive
 * count, none, or an error.
 */
package com.evdario.net;

import android.os.Handler;

import com.utils.Utils;
import com.utils.net.HttpEngine;
import com.utils.net.HttpRequest;
import com.evdario.App;
import com.evdario.C;
import com.evdario.Logger;
import com.evdario.model.ChannelInfo;
import com.evdario.model.ChannelsInfo;

import java.net.URLEncoder;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Loads a channel list (type 0 featured, 1 live, 2 followed) into ChannelsInfo. The reply groups
 * the channels by section, "live" and "story", as ChannelsInfo holds them; the featured and
 * followed lists come under "live". Answers 302; an empty list gives 303 (306 for a search) with
 * null, an error the same message with the error.
 */
public class GetChannelsCall extends BaseCall {

	/**
	 * Fixed to call_id_getchannels; getCallerId exposes the same id the request is sent with.
	 */
	private int callerId = C.net_2.call_id_getchannels;
	private boolean search;
	private String error;

	public void start(Handler destination, int channelType, String query, String follower, int offset) {
		this.destination = destination;
		// Any non-null query, even an empty one, marks a search: it adds the search parameter and
		// switches the failure code to 306.
		search = query != null;

		String url;
		// Any type other than featured or following, including values outside the known constants,
		// falls to the live list.
		switch (channelType) {
		case C.channel_type.FEATURED_CHANNELS:
			url = C.url.getFeaturedChannels;
			break;
		case C.channel_type.FOLLOWING_CHANNELS:
			url = C.url.getFollowingChannels;
			break;
		default:
			url = C.url.getLiveChannels;
			break;
		}
		// Following channels at offset 20 with a null follower give
		// getFollowingChannels?offset=20&username= followed by the session username.
		url += "?offset=" + offset;
		if (channelType == C.channel_type.FOLLOWING_CHANNELS) {
			url += "&username=" + (follower != null ? follower : App.sessionUsername);
		}
		if (search) {
			try {
				// The term is url-encoded, unlike the username above.
				url += "&search=" + URLEncoder.encode(query, "UTF-8");
			} catch (Exception e) {
			}
		}

		HttpEngine httpEngine = HttpEngine.getDefaultInstance();
		if (httpEngine != null) {
			Logger.debug(getClass().getName(), url);
			requestId++;
			httpEngine.HttpGetData(callerId, this, url, null);
		}
	}

	/**
	 * Returns the number of channels read, or -1 on an error.
	 */
	private int parseJSON(String json) {
		int count = 0;
		try {
			JSONObject sections = (JSONObject) new JSONTokener(json).nextValue();
			if (sections.has("error")) {
				error = Utils.getStringFromJSON(sections, "error");
				return -1;
			}
			// Every top-level key is read as a section whose value must be an array. A non-array
			// throws and turns the whole reply into an error, though sections handed over before
			// it stay in ChannelsInfo.
			JSONArray names = sections.names();
			for (int i = 0; names != null && i < names.length(); i++) {
				String mode = names.getString(i);
				JSONArray channels = sections.getJSONArray(mode);
				// A LinkedHashMap keeps the channels in server order.
				LinkedHashMap<String, ChannelInfo> map = new LinkedHashMap<String, ChannelInfo>();
				for (int j = 0; j < channels.length(); j++) {
					ChannelInfo ch = GetChannelCall.parseChannel(channels.getJSONObject(j));
					map.put(ch.getId(), ch);
				}
				// Each section goes to the singleton under its own name; sections absent from the
				// reply are not touched here.
				ChannelsInfo.getInstance().setChannelInfos(mode, map);
				// Counts map entries, so a duplicate id within a section counts once: sections
				// live with 3 channels and story with 0 give 3 and a 302.
				count += map.size();
			}
		} catch (Exception e) {
			Logger.debug(getClass().getName(), "Error in parseJSON(): json=" + json, e);
			// On a parse failure the raw body becomes the error text sent to the handler.
			error = json;
			return -1;
		}
		return count;
	}

	@Override
	public boolean onHttpDataReady(HttpRequest httpRequest) {
		int count = parseJSON(new String(httpRequest.httpContent));
		if (count > 0) {
			Utils.sendMessage(destination, 302, null);
		} else {
			// An empty reply sends null and an error sends its text, so the handler tells the two
			// apart by the object.
			Utils.sendMessage(destination, search ? 306 : 303, count < 0 ? error : null);
		}
		return false;
	}

	@Override
	public boolean onHttpDataFailure(HttpRequest httpRequest) {
		// A network failure carries the status as a string, such as "404", under the same code as
		// empty and error replies.
		Utils.sendMessage(destination, search ? 306 : 303, String.valueOf(httpRequest.httpResponseCode));
		return false;
	}

	public int getCallerId() {
		return callerId;
	}
}
