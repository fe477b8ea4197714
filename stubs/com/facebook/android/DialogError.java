/*
 * Stand-in for com.facebook.android.DialogError of the Facebook Android SDK (sign-in service,
 * not served as a jar): an error of the login or post dialog.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
