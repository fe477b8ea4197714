/*
 * Tests CalendarManager against the CalendarProvider class, registered in Robolectric under the
 * "com.android.calendar" authority before each test. One test checks that a toggle inserts an
 * event with its default reminder and that a second toggle deletes both. The other checks that
 * nothing is written while no calendar row exists. Reminders are read straight from the resolver,
 * so the assertions do not depend on the manager's own queries.
 */
package com.lorvozo.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.calendar.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class CalendarManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = context.getContentResolver();

	@Before
	public void registerProvider() {
		// Without this registration the resolver has no provider behind the Calendar content URIs
		// that the manager and the test both use.
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
	}

	@Test
	public void togglingAddsTheEventWithItsReminderAndTogglingAgainRemovesBoth() {
		ContentValues calendar = new ContentValues();
		calendar.put("name", "Personale");
		// The manager needs a calendar row to save into; withoutACalendarNothingIsSaved shows that
		// no event is written when this insert is missing.
		cr.insert(Calendar.Calendars.CONTENT_URI, calendar);
		CalendarManager manager = new CalendarManager(context);

		manager.toggleEventAndReminder(tour());
		// 3000 lies inside the tour's span of 1000 to 5000, so the event is found; 6000 lies after
		// dtend, so the later lookup finds nothing.
		List<RemindedEvent> found = manager.getEventsAt(3000);
		assertEquals(1, found.size());
		assertEquals("Giro del lago", found.get(0).getTitle());
		assertEquals("Partenza da Como", found.get(0).getDescription());
		assertEquals(1, manager.getEvents(null).size());
		assertEquals(0, manager.getEventsAt(6000).size());
		// The reminder is looked up by the id of the event just found, so a match also proves that
		// the reminder belongs to that event.
		assertEquals(Calendar.Reminders.MINUTES_DEFAULT, reminderMinutes(found.get(0).getId()));

		manager.toggleEventAndReminder(tour());
		assertTrue(manager.getEvents(null).isEmpty());
		// -1 is what reminderMinutes returns when no row matches, so the reminder went away with
		// its event.
		assertEquals(-1, reminderMinutes(found.get(0).getId()));
	}

	@Test
	public void withoutACalendarNothingIsSaved() {
		new CalendarManager(context).toggleEventAndReminder(tour());
		Cursor events = cr.query(Calendar.Events.CONTENT_URI, null, null, null, null);
		assertEquals(0, events.getCount());
		events.close();
	}

	private static RemindedEvent tour() {
		return new RemindedEvent().setTitle("Giro del lago").setDescription("Partenza da Como").setDtstart(1000).setDtend(5000);
	}

	/**
	 * Returns column 2 of completeProjection for the first reminder row of the event, or -1 when
	 * the cursor is empty.
	 */
	private int reminderMinutes(long eventId) {
		Cursor c = cr.query(Calendar.Reminders.CONTENT_URI, Calendar.RemindersColumns.completeProjection,
				Calendar.RemindersColumns.EVENT_ID + " = ?", new String[] { Long.toString(eventId) }, null);
		int minutes = c.moveToNext() ? c.getInt(2) : -1;
		c.close();
		return minutes;
	}
}
