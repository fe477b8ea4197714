/*
 * Holds content URIs and column names for the device calendar provider. Every table URI is built
 * by appending one path segment to a base that depends on the platform API level.
 */
package com.lorvozo.android.calendar;

import android.net.Uri;
import android.os.Build;

public class Calendar {

    private static Uri BASE = Build.VERSION.SDK_INT < 8 ? Uri.parse("content://calendar") : Uri.parse("content://com.android.calendar");

    public static class Calendars implements EventsColumns {
        public static Uri CONTENT_URI = BASE.buildUpon().appendPath("calendars").build();
    }

    public static class Events implements EventsColumns {
        public static Uri CONTENT_URI = BASE.buildUpon().appendPath("events").build();
    }

    public interface EventsColumns {

        /**
         * Integer flags written to HAS_ALARM by RemindedEvent.save.
         */
        public static int FALSE = 0;
        public static int TRUE = 1;

        public static String CALENDAR_ID = "calendar_id"; // INTEGER

        public static String TITLE="title"; // STRING
        public static String DESCRIPTION = "description"; // STRING

        public static String DTSTART = "dtstart"; // long
        public static String DTEND = "dtend"; // long
        public static String HAS_ALARM = "hasAlarm"; // int

        /**
         * RemindedEvent.fromCursor looks these columns up by name, so their order is free, but all
         * six must be present.
         */
        public static String[] completeProjection = new String[] { "_id", CALENDAR_ID, TITLE, DESCRIPTION, DTSTART, DTEND };

    }

    public static class Reminders implements RemindersColumns {
        public static Uri CONTENT_URI = BASE.buildUpon().appendPath("reminders").build();
    }

    public interface RemindersColumns {
        public static String EVENT_ID = "event_id"; // long

        public static String MINUTES = "minutes"; // long
        /**
         * Offset that RemindedEvent.save adds when an event has no reminders of its own.
         */
        public static int MINUTES_DEFAULT = 10;

        public static String METHOD = "method"; // long
        public static int METHOD_ALERT = 1;

        public static String[] completeProjection = { EVENT_ID, METHOD, MINUTES };
    }
}
