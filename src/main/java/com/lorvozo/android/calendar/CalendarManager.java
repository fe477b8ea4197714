/*
 * Binds calendar access to one calendar and delegates matching, saving and deleting of events to
 * RemindedEvent. The calendar id is fetched once in the constructor, and -1 marks that none was
 * found. The write methods then do nothing, and the queries return no rows.
 */
package com.lorvozo.android.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvozo.android.util.Logger;

import java.util.List;

public class CalendarManager {

    private Logger logger = Logger.getLogger("BWB_CalendarManager");

    private ContentResolver cr;
    private long calId;

    public CalendarManager(Context ctx) {
        cr = ctx.getContentResolver();
        // Takes the first row of an unordered query, so which calendar is chosen is up to the
        // provider.
        Cursor cursor = cr.query(Calendar.Calendars.CONTENT_URI, new String[] { "_id" }, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            calId = cursor.getLong(0);
        } else {
            calId = -1;
            logger.e("Can't find a single calendar on the Device! THAT's STRANGE!");
        }
        if (cursor != null)
            cursor.close();
    }

    public List<RemindedEvent> getEvents(String additionalWhere) {
        // Always restricts to the chosen calendar. additionalWhere is appended as raw SQL, e.g.
        // "hasAlarm = 1" gives "calendar_id = ? AND hasAlarm = 1".
        String where = Calendar.EventsColumns.CALENDAR_ID + " = ?";
        if (!TextUtils.isEmpty(additionalWhere)) {
            where += " AND " + additionalWhere;
        }
        Cursor cursor = cr.query(Calendar.Events.CONTENT_URI, Calendar.EventsColumns.completeProjection,
                where, new String[] { Long.toString(calId) }, Calendar.EventsColumns.DTSTART + " ASC");
        try {
            // The finally block closes the cursor even if fromCursor throws.
            return RemindedEvent.fromCursor(cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public List<RemindedEvent> getEventsAt(long timeStamp) {
        String timeString = Long.toString(timeStamp);
        // Finds events spanning the instant, with both ends inclusive. Timestamp 1000 matches an
        // event from 500 to 1000.
        Cursor cursor = cr.query(Calendar.Events.CONTENT_URI, Calendar.EventsColumns.completeProjection, Calendar.EventsColumns.CALENDAR_ID
                + " = ? AND " + Calendar.EventsColumns.DTSTART + " <= ? AND " + Calendar.EventsColumns.DTEND + " >= ?", new String[] { Long.toString(calId), timeString, timeString },
                Calendar.EventsColumns.DTSTART + " ASC");
        try {
            return RemindedEvent.fromCursor(cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public String toString() {
        return "CalendarManager [calId=" + calId + "]";
    }

    /**
     * link looks for a matching event. A match is deleted, otherwise the event is inserted, so
     * repeated calls with the same event alternate between the two.
     */
    public void toggleEventAndReminder(RemindedEvent tosave) {
        if (calId != -1) {
            tosave.setCalId(calId);
            if (tosave.link(cr)) {
                logger.i("EVENT is on disk, DELETING");
                tosave.delete(cr);
            } else {
                tosave.save(cr);
            }
        }
    }

    public void linkReminder(RemindedEvent event) {
        if (calId != -1) {
            event.setCalId(calId);
            // The result is discarded; callers can read it later through the event's isSet.
            event.link(cr);
        }
    }

    public void deleteEvent(RemindedEvent todelete) {
        if (calId != -1) {
            todelete.setCalId(calId);
            if (todelete.link(cr)) {
                logger.i("EVENT is on disk, DELETING");
                todelete.delete(cr);
            }
        }
    }
}
