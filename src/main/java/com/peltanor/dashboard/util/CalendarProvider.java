/*
 * Reads the Android calendar provider through the context's ContentResolver, which requires
 * calendar read permission. One method returns the location of the earliest event instance in a
 * given calendar during the next three hours. The other queries the calendars owned by one fixed
 * account and logs each row before returning the cursor.
 */
package com.peltanor.dashboard.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.concurrent.TimeUnit;

public class CalendarProvider {

    /**
     * These indices follow the order of EVENT_PROJECTION below; reordering that array means
     * updating them.
     */
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;

    public static final String[] EVENT_PROJECTION = new String[] {
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            CalendarContract.Calendars.OWNER_ACCOUNT                  // 3
    };

    public String getNextEventLocation(Long calendarId, Context context) {
        // This local array hides the class field of the same name; index 1, read below, is
        // EVENT_LOCATION.
        String[] EVENT_PROJECTION = new String[] {
                CalendarContract.Instances.TITLE,              // 0
                CalendarContract.Instances.EVENT_LOCATION,     // 1
                CalendarContract.Instances.BEGIN,              // 2
                CalendarContract.Instances.END,                // 3
                CalendarContract.Instances.ALL_DAY,            // 4
        };

        ContentResolver cr = context.getContentResolver();

        // Query to get all events starting from NOW to NOW + 3 Hours
        Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the window start and end in milliseconds as two path segments,
        // for example now = 1,000,000 gives an end of 1,000,000 + 10,800,000.
        ContentUris.appendId(eventsUriBuilder, System.currentTimeMillis());
        ContentUris.appendId(eventsUriBuilder, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(3));
        Uri eventsUri = eventsUriBuilder.build();

        String selection = "((calendar_id = ?))";
        // The id is turned into text for the single placeholder in the selection.
        String[] selectionArgs = new String[] {"" + calendarId};

        // Query the events for that calendar; the first one's location is the next
        Cursor cursor = cr.query(eventsUri, EVENT_PROJECTION, selection, selectionArgs, "begin ASC");
        String location = null;
        // Returns null when the query gives no cursor, when no instance falls in the window, or
        // when the first instance has no location.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                location = cursor.getString(1);
            }
            // The cursor is closed here because only the single string leaves this method.
            cursor.close();
        }
        return location;
    }

    public Cursor getCursor(Context context) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        // Only calendars whose account name, account type and owner all match the fixed arguments
        // are returned.
        String selection = "((account_name = ?) AND (account_type = ?) AND (" + CalendarContract.Calendars.OWNER_ACCOUNT + " = ?))";
        String[] selectionArgs = new String[] {"calendar.user@mail.example", "com.google",
                "calendar.user@mail.example"};
        // Submit the query and get a Cursor object back.
        Cursor cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);
        // The loop reads every row just to log it, so the returned cursor sits past the last row;
        // a caller must move it back before reading and must close it.
        while (cur != null && cur.moveToNext()) {
            long calID = 0;
            String displayName = null;
            String accountName = null;
            String ownerName = null;

            // Get the field values
            calID = cur.getLong(PROJECTION_ID_INDEX);
            displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
            accountName = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);
            ownerName = cur.getString(PROJECTION_OWNER_ACCOUNT_INDEX);

            android.util.Log.d("CalendarProvider", "Found event with Id: " + calID + " and name: " + displayName);
        }

        return cur;
    }
}
