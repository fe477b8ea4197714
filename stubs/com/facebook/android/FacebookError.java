/*
 * Stand-in for com.facebook.android.FacebookError of the Facebook Android SDK (sign-in service,
 * not served as a jar): an error that the service reports.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
