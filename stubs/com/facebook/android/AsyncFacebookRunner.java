/*
 * Stand-in for com.facebook.android.AsyncFacebookRunner of the Facebook Android SDK (sign-in
 * service, not served as a jar): the logout that answers a RequestListener. The stand-in's
 * logout is local, so it answers at once.
 */
package com.facebook.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * The listener runs on the caller's thread, not on a background thread as in the SDK.
	 */
	public void logout(Context context, RequestListener listener) {
		try {
			listener.onComplete(facebook.logout(context), null);
		} catch (IOException e) {
			listener.onIOException(e, null);
		}
	}
}
