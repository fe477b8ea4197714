/*
 * Builds one form-encoded POST from the credentials or token plus the app id and sends it through
 * the default HttpEngine. The reply is parsed as a JSON object. Its service addresses and session
 * fields are copied into static App fields before the success message goes out, so the handler
 * already sees them. A Set-Cookie header in the reply is kept in any case.
 */
package com.evdario.net;

import android.os.Handler;

import com.utils.Utils;
import com.utils.net.HttpEngine;
import com.utils.net.HttpRequest;
import com.evdario.App;
import com.evdario.C;
import com.evdario.Logger;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Authorizes the session: anonymous (no credentials), with username and password, or with a
 * Facebook token. The reply gives the service addresses (App.url*), the display name and the
 * start channel. Answers 100, or 115 for a Facebook token; on failure 101, or 116 for a Facebook
 * token, with the HTTP status in arg1.
 */
public class AuthorizationCall extends BaseCall {

	/**
	 * Kept from start until the reply, so the reply picks between the plain (100/101) and token
	 * (115/116) message codes by the mode of the latest start.
	 */
	private boolean facebook;

	/**
	 * Authorizes with the stored session credentials.
	 */
	public void start(Handler destination) {
		start(destination, App.sessionUsername, App.sessionPassword, App.sessionToken);
	}

	public void start(Handler destination, String username, String password, String facebookToken) {
		this.destination = destination;
		// A token that Utils.isStringEmpty counts as empty means a credentials or anonymous login;
		// a non-empty token wins over any username and password passed with it.
		facebook = !Utils.isStringEmpty(facebookToken);

		// With a token, username and password go out empty: start(h, "bob", "pw", "tok") posts
		// username=&password=&facebookToken=tok&appId=… . encode turns each null into an empty
		// field.
		String params = "username=" + encode(facebook ? "" : username) + "&password=" + encode(facebook ? "" : password)
				+ "&facebookToken=" + encode(facebookToken) + "&appId=" + encode(C.defaultValues.APP_ID);

		HttpEngine httpEngine = HttpEngine.getDefaultInstance();
		// Without a default engine nothing is sent and the destination never hears back.
		if (httpEngine != null) {
			// Static counter shared with every other call; it only grows, once per request sent.
			requestId++;
			Logger.debug(getClass().getName(), C.net_2.url_auth);
			httpEngine.HttpPostData(C.net_2.call_id_auth, this, C.net_2.url_auth, params, null);
		}
	}

	/**
	 * Null becomes an empty string. UTF-8 is a charset every Java runtime must support, so the
	 * catch only satisfies the checked exception, and it too yields an empty string.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public boolean onHttpDataReady(HttpRequest httpRequest) {
		// Cookies are stored before parsing, so a session cookie is kept even when the body turns
		// out to be an error or unreadable.
		storeCookies(httpRequest);
		try {
			// A body that is not a JSON object makes the cast or the tokener throw, which lands in
			// the catch below as a failure carrying the HTTP status.
			JSONObject json = (JSONObject) new JSONTokener(new String(httpRequest.httpContent)).nextValue();
			if (json.has("error")) {
				// A server-side error sends 401 in arg1, whatever the HTTP status was, with the
				// error text as the object, and leaves every App field as it was.
				Utils.sendMessage(destination, facebook ? 116 : 101, Utils.getStringFromJSON(json, "error"), 401, 0);
				return false;
			}

			// Every address is overwritten on each successful authorization, so later calls use
			// the addresses of the latest session.
			App.urlPostUserMessage = Utils.getStringFromJSON(json, "urlPostUserMessage");
			App.urlGetChannel = Utils.getStringFromJSON(json, "urlGetChannel");
			App.urlGetIcon = Utils.getStringFromJSON(json, "urlGetIcon");
			App.urlGetFrame = Utils.getStringFromJSON(json, "urlGetFrame");
			App.urlGetChannels = Utils.getStringFromJSON(json, "urlGetChannels");
			App.urlGetChannelsInfo = Utils.getStringFromJSON(json, "urlGetChannelsInfo");
			App.urlRegister = Utils.getStringFromJSON(json, "urlRegister");
			App.urlRecoveryPassword = Utils.getStringFromJSON(json, "urlRecoveryPassword");
			App.urlMyProfile = Utils.getStringFromJSON(json, "urlMyProfile");
			App.urlGetProfile = Utils.getStringFromJSON(json, "urlGetProfile");
			App.urlGetFriends = Utils.getStringFromJSON(json, "urlGetFriends");
			App.urlSendInvitationCode = Utils.getStringFromJSON(json, "urlSendInvitationCode");
			App.urlSearchFriend = Utils.getStringFromJSON(json, "urlSearchFriend");
			App.urlSearchChannel = Utils.getStringFromJSON(json, "urlSearchChannel");
			App.urlTimelineFrames = Utils.getStringFromJSON(json, "urlTimelineFrames");
			App.urlTornado = Utils.getStringFromJSON(json, "urlTornado");

			App.sessionDisplayName = Utils.getStringFromJSON(json, "displayName");
			// Only a token login takes the username from the reply; other logins leave
			// App.facebookUsername as it was.
			if (facebook) {
				App.facebookUsername = Utils.getStringFromJSON(json, "username");
			}
			String startChannel = Utils.getStringFromJSON(json, "startChannel");
			// An empty start channel keeps the previous App.sessionStartChannel.
			if (!Utils.isStringEmpty(startChannel)) {
				App.sessionStartChannel = startChannel;
			}
		} catch (Exception e) {
			Logger.debug(getClass().getName(), "Error in onHttpDataReady()", e);
			// Unlike the 401 above, a parse failure reports the real HTTP status in arg1.
			Utils.sendMessage(destination, facebook ? 116 : 101, null, httpRequest.httpResponseCode, 0);
			return false;
		}

		// Sent only after all App fields are set, so the handler can read them straight away.
		Utils.sendMessage(destination, facebook ? 115 : 100, null);
		return false;
	}

	@Override
	public boolean onHttpDataFailure(HttpRequest httpRequest) {
		Logger.debug(getClass().getName(), "Http response code = " + httpRequest.httpResponseCode);
		// A network or HTTP failure uses the same codes as a failed login, with the status in
		// arg1.
		Utils.sendMessage(destination, facebook ? 116 : 101, null, httpRequest.httpResponseCode, 0);
		return false;
	}
}
