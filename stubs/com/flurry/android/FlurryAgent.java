/*
 * Stand-in for com.flurry.android.FlurryAgent of the Flurry SDK (analytics service, not served
 * as a jar): it keeps the events logged during a session in memory.
 */
package com.flurry.android;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlurryAgent {

	/** The events logged while a session was open, oldest first. */
	public static final List<String> events = new CopyOnWriteArrayList<String>();
	private static boolean sessionOpen;

	public static void onStartSession(Context context, String apiKey) {
		sessionOpen = true;
	}

	public static void onEndSession(Context context) {
		sessionOpen = false;
	}

	/**
	 * User ids are dropped in this stub; Flurry attaches them to the session's reports.
	 */
	public static void setUserId(String userId) {
	}

	public static void setReportLocation(boolean reportLocation) {
	}

	public static void logEvent(String eventId) {
		if (sessionOpen) {
			events.add(eventId);
		}
	}
}
