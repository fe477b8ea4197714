/*
 * Fetches one frame's JSON over HTTP and hands it to a FrameView created for it. Each start
 * overload builds the URL, creates the view in frameView with its command, then issues a GET under
 * caller id 1001. Whichever completion callback runs passes the reply to that view, or nulls on
 * failure, and then clears the field. Download progress goes to the frames screen's handler while
 * its loading indicator is shown.
 */
package com.evdario.net;

import com.utils.Utils;
import com.utils.net.HttpEngine;
import com.utils.net.HttpRequest;
import com.evdario.App;
import com.evdario.Logger;
import com.evdario.activities.FramesActivity;
import com.evdario.ui.FrameView;

public class GetFrameCall extends BaseCall{

	/**
	 * One view per request: a second start before the callback replaces it.
	 */
	private FrameView frameView;
	private String url;
	private String channelId;
	private String frameID;

	public GetFrameCall(){

	}

	/**
	 * Example: aURL "abc" and channel "7" give App.urlGetFrame + "abc?channelId=7"; a null or
	 * empty part adds nothing.
	 */
	public void start(String aURL, String aChannelId, String aCommand, boolean isOnStack) {
		url = App.urlGetFrame;
		channelId = aChannelId;

		if(aURL != null && aURL.length() > 0) {
			url += aURL;
		}

		if(aChannelId != null && aChannelId.length() > 0) {
			url += "?channelId=" + aChannelId;
		}

		HttpEngine httpEngine = HttpEngine.getDefaultInstance();
		if (httpEngine != null) {
			Logger.debug(getClass().getName(), url);
			requestId++;

			frameView = new FrameView(App.instance.getApplicationContext(), isOnStack);
			frameView.frame.command = aCommand;
			Logger.debug("SECOND_STACK", "stackPosition="+isOnStack);
			httpEngine.HttpGetData(1001, this, url, null);
		}
	}
	/**
	 * Here aURL is the full base and the channel query is always appended. The view is built off
	 * the stack with command "show".
	 */
	public void start(String aURL, String channelId) {
		this.channelId = channelId;
		aURL = aURL + "?channelId=" + channelId;
		HttpEngine httpEngine = HttpEngine.getDefaultInstance();

		if (httpEngine != null) {
			Logger.debug(getClass().getName(), aURL);
			requestId++;

			frameView = new FrameView(App.instance.getApplicationContext(), false);
			frameView.frame.command = "show";

			url = aURL;

			httpEngine.HttpGetData(1001, this, aURL, null);
		}
	}

	public void start(String url, String frameID, String channelId) {
		url = url + frameID;
		this.frameID = frameID;
		start(url, channelId);
	}

	@Override
	public boolean onHttpDataReady(HttpRequest httpRequest) {
		String json 	  = new String(httpRequest.httpContent);
		System.out.println("########################## GetFrame "+ json);
		Logger.debug(getClass().getName(), "Data ready: "+Thread.currentThread());

		frameView.loadData(json, httpRequest, channelId, url);
		frameView = null;
		return false;
	}

	@Override
	public boolean onHttpDataFailure(HttpRequest httpRequest) {
		Logger.debug(getClass().getName(), " Http response code = "+httpRequest.httpResponseCode);

		frameView.loadData(null, null, null, url);
		frameView = null;
		return false;
	}

	@Override
	public boolean onHttpDataReceived(int dataReceived, byte[] data) {

		if(FramesActivity.getInstance().isLoadingVisible()) {
			Utils.sendMessage(
				FramesActivity.getInstance().handler, 
				5000, 
				null, 
				dataReceived, 
				0
			);
		}

		return false;
	}

}
