/*
 * Models one calendar event with its reminder offsets and maps it to and from the calendar
 * provider. id -1 means the object is not tied to a stored row. The other -1 or void fields mean
 * "unset" and are left out of the match query. link sets the id from a matching row, and delete
 * and save both key on that id, so CalendarManager calls link before either.
 */
package com.lorvozo.android.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.lorvozo.android.util.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RemindedEvent {

    private long id = -1;
    private long calId;
    private String title = null;
    private String description = null;
    private long dtstart = -1;
    private long dtend = -1;
    /**
     * Written to the provider as hasAlarm 1 or 0. fromCursor never reads it back, so loaded events
     * keep true.
     */
    private boolean isAlarmOn = true;

    /**
     * Minutes before start for each reminder. save inserts one reminder row per entry.
     */
    private ArrayList<Integer> reminderAlarmList = new ArrayList<Integer>();

    public void addReminderAlarm(int minutes) {
        reminderAlarmList.add(minutes);
    }

    public void clearReminderAlarms() {
        reminderAlarmList.clear();
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public RemindedEvent setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public RemindedEvent setDescription(String description) {
        this.description = description;
        return this;
    }

    public long getDtstart() {
        return dtstart;
    }

    public RemindedEvent setCalId(long calId) {
        this.calId = calId;
        return this;
    }

    public RemindedEvent setDtstart(long dtstart) {
        this.dtstart = dtstart;
        return this;
    }

    public long getDtend() {
        return dtend;
    }

    public RemindedEvent setDtend(long dtend) {
        this.dtend = dtend;
        return this;
    }

    /**
     * True after link found a match or save inserted a row, until delete resets the id.
     */
    public boolean isSet() {
        return id != -1;
    }

    /**
     * Builds a WHERE clause with exact equality on each set field, escaping strings with
     * sqlEscapeString. For example, calId 3, title Run and dtstart 100 give "calendar_id=3 AND
     * title='Run' AND dtstart=100". Unset fields are omitted, so fewer set fields match more rows.
     */
    private String buildCompleteQuery() {
        StringBuilder sb = new StringBuilder();
        if (calId != -1) {
            sb.append(Calendar.EventsColumns.CALENDAR_ID + "=" + Long.toString(calId));
        }

        if (!TextUtils.isVoid(title)) {
            sb.append(" AND " + Calendar.EventsColumns.TITLE + "=" + DatabaseUtils.sqlEscapeString(title));
        }

        if (!TextUtils.isVoid(description)) {
            sb.append(" AND " + Calendar.EventsColumns.DESCRIPTION + "=" + DatabaseUtils.sqlEscapeString(description));
        }

        if (dtstart != -1) {
            sb.append(" AND " + Calendar.EventsColumns.DTSTART + "=" + dtstart);
        }

        if (dtend != -1) {
            sb.append(" AND " + Calendar.EventsColumns.DTEND + "=" + dtend);
        }

        return sb.toString();
    }

    // get the id if it's on the phone
    public boolean link(ContentResolver cr) {
        // Reset first, so a lookup that finds nothing leaves the event unlinked.
        id = -1;
        String completeQuery = buildCompleteQuery();
        Cursor c = cr.query(Calendar.Events.CONTENT_URI, new String[] { "_id" }, completeQuery, null, null);

        if (c.moveToNext()) {
            id = c.getLong(0);
        }

        // delete the other events
        while (c.moveToNext()) {
            // Every matching row after the first is deleted, leaving at most one match. With rows
            // 4, 7 and 9 in cursor order, the field keeps 4 and rows 7 and 9 are removed. This
            // local id is separate from the field.
            long id = c.getLong(0);
            cr.delete(Calendar.Events.CONTENT_URI, "_id=?", new String[] { Long.toString(id) });
        }

        c.close();
        return id != -1;
    }

    public void delete(ContentResolver cr) {
        // Removes the event row by its own URI, then its reminders, and marks the object unlinked.
        // It does nothing when not linked.
        if (id != -1) {
            cr.delete(Calendar.Events.CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build(),
                    null, null);
            cr.delete(Calendar.Reminders.CONTENT_URI, Calendar.RemindersColumns.EVENT_ID + "=?", new String[] { Long.toString(id) });
            id = -1;
        }
    }

    /**
     * Updates the linked row, or inserts one and takes the id from the returned URI's last
     * segment, e.g. .../events/42 gives 42. Reminders are then replaced, not appended.
     */
    public void save(ContentResolver cr) {
        boolean isupdate = id != -1;

        ContentValues cv = new ContentValues();
        cv.put(Calendar.EventsColumns.CALENDAR_ID, calId);
        cv.put(Calendar.EventsColumns.TITLE, title);
        cv.put(Calendar.EventsColumns.DESCRIPTION, description);
        cv.put(Calendar.EventsColumns.DTSTART, dtstart);
        cv.put(Calendar.EventsColumns.HAS_ALARM, isAlarmOn ? Calendar.EventsColumns.TRUE : Calendar.EventsColumns.FALSE);
        cv.put(Calendar.EventsColumns.DTEND, dtend);

        if (isupdate) {
            cr.update(Calendar.Events.CONTENT_URI, cv, "_id=?", new String[] { Long.toString(id) });
        } else {
            Uri newEvent = cr.insert(Calendar.Events.CONTENT_URI, cv);
            id = Long.parseLong(newEvent.getLastPathSegment());
        }

        // Delete the reminder
        cr.delete(Calendar.Reminders.CONTENT_URI, Calendar.RemindersColumns.EVENT_ID + "=?", new String[] { Long.toString(id) });

        // Default reminder of 10 minutes if none specified
        if (reminderAlarmList.size() == 0) {
            // The default is added to the list itself, so it stays for later saves.
            reminderAlarmList.add(Calendar.Reminders.MINUTES_DEFAULT);
        }

        for (int i = 0; i < reminderAlarmList.size(); i++) {
            // The same ContentValues is reused. Clearing it keeps event columns out of the
            // reminder inserts.
            cv.clear();

            cv.put(Calendar.RemindersColumns.EVENT_ID, id);
            cv.put(Calendar.RemindersColumns.METHOD, Calendar.Reminders.METHOD_ALERT);
            cv.put(Calendar.RemindersColumns.MINUTES, reminderAlarmList.get(i));
            cr.insert(Calendar.Reminders.CONTENT_URI, cv);

            cv.clear();
        }
    }

    /**
     * Column indices are found once by name. Rows are read from the cursor's current position
     * onward, so a fresh cursor yields every row. Reminder lists stay empty.
     */
    public static List<RemindedEvent> fromCursor(Cursor c) {
        ArrayList<RemindedEvent> toret = new ArrayList<RemindedEvent>();
        int idcolIdx = c.getColumnIndex("_id");
        int calidIdx = c.getColumnIndex(Calendar.EventsColumns.CALENDAR_ID);
        int titleIdx = c.getColumnIndex(Calendar.EventsColumns.TITLE);
        int dtendIdx = c.getColumnIndex(Calendar.EventsColumns.DTEND);
        int dtstartIdx = c.getColumnIndex(Calendar.EventsColumns.DTSTART);
        int descIdx = c.getColumnIndex(Calendar.EventsColumns.DESCRIPTION);

        while (c.moveToNext()) {
            RemindedEvent e = new RemindedEvent();
            e.setCalId(c.getLong(calidIdx));

            // Assigned directly because id has no public setter.
            e.id = c.getLong(idcolIdx);
            e.setTitle(c.getString(titleIdx)).setDescription(c.getString(descIdx)).setDtend(c.getLong(dtendIdx)).setDtstart(c.getLong(dtstartIdx));
            toret.add(e);
        }
        return toret;
    }

    public String toString() {
        return "Event [id=" + id + ", calId=" + calId + ", description=" + description + ", dtend=" + dtend + ", dtstart=" + dtstart + ", title=" + title
                + "]";
    }

    public boolean isAlarmOn() {
        return isAlarmOn;
    }

    public void setAlarmOn(boolean isAlarmOn) {
        this.isAlarmOn = isAlarmOn;
    }

}
