/*
 * Stand-in for com.facebook.android.Facebook of the Facebook Android SDK (sign-in service, not
 * served as a jar). Its login "dialog" signs in the user named in loginName: it completes at once
 * with a new token, kept in sessions so that the module's stand-in server can accept it. Requests
 * and dialog posts made through it are kept in posts, in memory.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	/** The user that the login dialog signs in. */
	public static String loginName = "Utente Facebook";
	/** Tokens given by the login dialog, each with its user's name. */
	public static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** Every request and dialog post, oldest first, with "graphPath" or "action" and "user". */
	public static final List<Bundle> posts = new CopyOnWriteArrayList<Bundle>();

	private static final long SESSION_MILLIS = 60 * 60 * 1000;

	private String accessToken;
	private long accessExpires;

	/**
	 * The application id is ignored here; the SDK keeps it and throws IllegalArgumentException
	 * when it is null.
	 */
	public Facebook(String appId) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** Signs in loginName and answers the listener on the main thread, as a dialog would. */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		accessToken = "fb-" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
		sessions.put(accessToken, loginName);

		final Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_MILLIS / 1000));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** The login dialog answers by itself, so there is no activity result to read. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * No request goes to the service here, unlike the SDK, whose logout expires the session
	 * remotely and returns the service's reply.
	 */
	public String logout(Context context) throws IOException {
		if (accessToken != null) {
			sessions.remove(accessToken);
		}
		accessToken = null;
		accessExpires = 0;
		return "true";
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		if (!isSessionValid()) {
			return "{\"error\":{\"message\":\"no session\"}}";
		}
		Bundle post = new Bundle(parameters);
		post.putString("graphPath", graphPath);
		post.putString("method", httpMethod);
		post.putString("user", sessions.get(accessToken));
		posts.add(post);
		return "{\"id\":\"" + posts.size() + "\"}";
	}

	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("no session"));
			return;
		}
		Bundle post = new Bundle(parameters);
		post.putString("action", action);
		post.putString("user", sessions.get(accessToken));
		posts.add(post);

		final Bundle values = new Bundle();
		values.putString("post_id", String.valueOf(posts.size()));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
