package com.lorvozo.android;

import android.content.ContentValues;
import android.content.Context;

import com.lorvozo.android.autoupdate.UpdateManager;
import com.lorvozo.android.autoupdate.UpdateManagerListener;
import com.lorvozo.android.calendar.Calendar;
import com.lorvozo.android.calendar.CalendarManager;
import com.lorvozo.android.calendar.RemindedEvent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.calendar.CalendarProvider;
import standin.update.UpdateServer;

/** Checks for an update on the stand-in update server, then puts a tour in the calendar and takes it out again. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPartExample {

	@Test
	public void run() throws Exception {
		UpdateServer server = new UpdateServer();
		// These bytes are what the decoder receives and prints as text.
		server.publish("/version", "2.1;mandatory".getBytes("UTF-8"));
		final LinkedBlockingQueue<String> info = new LinkedBlockingQueue<String>();
		System.out.println("Checking " + server.url("/version"));
		UpdateManager.checkUpdates(server.url("/version"), new UpdateManagerListener() {
			public void decodeUpdateInfo(byte[] updateData) {
				info.add(new String(updateData));
			}

			// Left empty: only the decoded info is printed.
			public void updateAvailable(byte updateType) {
			}
		});
		System.out.println("Update info handed to the decoder: " + info.poll(20, TimeUnit.SECONDS));
		server.stop();

		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		ContentValues calendar = new ContentValues();
		calendar.put("name", "Personale");
		// One calendar is inserted first so the manager has one to put the event in.
		context.getContentResolver().insert(Calendar.Calendars.CONTENT_URI, calendar);
		CalendarManager manager = new CalendarManager(context);
		// The event starts at 1000 and ends at 5000.
		RemindedEvent tour = new RemindedEvent().setTitle("Giro del lago").setDtstart(1000).setDtend(5000);
		manager.toggleEventAndReminder(tour);
		// getEvents(null) lists the events, printed after each of the two toggles of the same
		// event.
		System.out.println("After the first toggle: " + manager.getEvents(null));
		manager.toggleEventAndReminder(tour);
		System.out.println("After the second toggle: " + manager.getEvents(null));
	}
}
