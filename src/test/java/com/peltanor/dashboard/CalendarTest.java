/*
 * Robolectric tests of the launcher's calendar list and of CalendarProvider, run against an
 * in-memory SQLite database registered under the calendar authority so that every calendar query
 * the app makes reaches the tables seeded here. Each test inserts rows through the content
 * resolver, starts a Launcher, and reads the list fragment in the calendar container. The tests
 * check which events get a row, how a location is shown, what a tap and a long-press do, how
 * "dismiss today" hides the list, and how the next event location is picked for one calendar.
 */
package com.peltanor.dashboard;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.TextView;

import com.peltanor.dashboard.launcher.Launcher;
import com.peltanor.dashboard.util.CalendarProvider;
import com.peltanor.dashboard.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CalendarTest extends AppTestCase {
    /** The calendar provider: events and their instances in SQLite. */
    public static class Events extends TestProvider {
        /**
         * Static so the helpers, which go through the resolver, and any provider instance share
         * one database; each onCreate replaces it with an empty one.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so no rows survive from one test to the
            // next.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, dtstart INTEGER, dtend INTEGER, eventLocation TEXT, allDay INTEGER)");
            db.execSQL("CREATE TABLE instances (event_id INTEGER, title TEXT, begin INTEGER, end INTEGER, eventLocation TEXT, allDay INTEGER, calendar_id INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given uri rather than one for the new row, so callers cannot learn the
            // inserted id from it.
            db.insert(uri.getPathSegments().get(0), null, values);
            return uri;
        }

    }

    /**
     * Event times are built as hour offsets from the query window's own start, so they fall inside
     * it whatever that start is.
     */
    private static final long WINDOW_START = Long.parseLong(CalendarItemSelectFragment.CalendarQuery.startTime);
    private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
    private static final Uri INSTANCES = Uri.parse("content://com.android.calendar/instances");

    @Before
    public void calendar() {
        // Registering under CalendarContract.AUTHORITY sends the resolver calls for
        // com.android.calendar, from the app and from the helpers below, to Events.
        Robolectric.setupContentProvider(Events.class, CalendarContract.AUTHORITY);
        // Without this the launcher treats the run as a first launch and also opens setup, as
        // LauncherTest shows.
        Prefs.setBoolean(Prefs.IS_FIRST_LAUNCH, false);
    }

    /**
     * Each event lasts one hour; for example startsAfterWindow 4 gives dtstart WINDOW_START +
     * 14,400,000 ms and dtend WINDOW_START + 18,000,000 ms.
     */
    private void event(long id, String title, long startsAfterWindow, String location, int allDay) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", title);
        values.put("dtstart", WINDOW_START + TimeUnit.HOURS.toMillis(startsAfterWindow));
        values.put("dtend", WINDOW_START + TimeUnit.HOURS.toMillis(startsAfterWindow + 1));
        values.put("eventLocation", location);
        values.put("allDay", allDay);
        app.getContentResolver().insert(EVENTS, values);
    }

    /**
     * Unlike event, begin is an absolute time in milliseconds, and every instance is one hour long
     * and not all-day.
     */
    private void instance(long eventId, String title, long begin, String location, long calendarId) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("title", title);
        values.put("begin", begin);
        values.put("end", begin + TimeUnit.HOURS.toMillis(1));
        values.put("eventLocation", location);
        values.put("allDay", 0);
        values.put("calendar_id", calendarId);
        app.getContentResolver().insert(INSTANCES, values);
    }

    private ListView calendarList(Launcher launcher) {
        android.app.Fragment fragment = launcher.getFragmentManager().findFragmentById(R.id.calendar_container);
        // A null result means the fragment has been removed, which the tests use as "list hidden";
        // a fragment that is present is assumed to have a view.
        return fragment == null ? null : (ListView) fragment.getView().findViewById(R.id.dest_lv);
    }

    @Test
    public void launcherListsUpcomingEventsWithALocationAndTapNavigates() {
        // Five events, but only three rows are expected; the assertions pin the second row to
        // Dentist and the third to Gym.
        event(1, "Dentist", 4, "1 Main St, Springfield, IL, USA", 0);
        event(2, "Holiday", 3, "Beach", 1);
        event(3, "Call", 2, "", 0);
        event(4, "Standup", 1, "Office", 0);
        instance(4, "Standup", WINDOW_START + TimeUnit.HOURS.toMillis(1), "Office", 1);
        event(5, "Gym", 30, "Gym Rd", 0);
        instance(5, "Gym", WINDOW_START + TimeUnit.HOURS.toMillis(5), "Gym Rd", 1);
        // A window as it was when the class loaded, hours ago, is not the one queried.
        CalendarItemSelectFragment.CalendarQuery.selectionArgs = new String[]{"0", "1", ""};
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView list = calendarList(launcher);
        // Measuring and laying out the list makes it create its row views; without this getChildAt
        // returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(3, list.getAdapter().getCount());
        TextView location = list.getChildAt(1).findViewById(R.id.location);
        // The shown location drops the trailing ", USA" and follows " at ", while navigation below
        // still uses the full address.
        assertTrue(location.getText().toString().endsWith(" at 1 Main St, Springfield, IL"));
        assertEquals("Gym", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());

        // A tap starts google.navigation with the full location, stores that location as the
        // current destination and removes the list fragment.
        shadowOf(list).performItemClick(1);
        idle();
        assertEquals("google.navigation:q=1 Main St, Springfield, IL, USA", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("1 Main St, Springfield, IL, USA", Prefs.getString(Prefs.KEY_CURRENT_DEST));
        assertNull(calendarList(launcher));
    }

    @Test
    public void longPressSetsTheDestinationAndDismissTodayHidesTheList() {
        event(1, "Dentist", 4, "1 Main St", 0);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView list = calendarList(launcher);
        // A long-press returns true, which marks it as handled; it sets the destination but starts
        // no navigation, unlike a tap.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        idle();
        assertEquals("1 Main St", Prefs.getString(Prefs.KEY_CURRENT_DEST));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(calendarList(launcher));

        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        calendarList(launcher);
        launcher.getFragmentManager().findFragmentById(R.id.calendar_container).getView().findViewById(R.id.dismissToday).performClick();
        idle();
        // Dismissing stores today's day of the year, and that keeps the list hidden both in this
        // launcher and in one started afterwards.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), Prefs.getInt(Prefs.CALENDAR_HIDE_DAY));
        assertNull(calendarList(launcher));
        assertNull(calendarList(Robolectric.buildActivity(Launcher.class).setup().get()));
    }

    @Test
    public void nextEventLocationIsTheFirstEventOfTheCalendar() {
        long now = System.currentTimeMillis();
        // Calendar 7 gets two instances with "Later" inserted first, so getting "Sooner St" back
        // shows the choice follows begin time, not insertion order; calendar 8's earlier instance
        // is ignored, and calendar 9 has none, which gives null.
        instance(1, "Later", now + TimeUnit.HOURS.toMillis(2), "Later Rd", 7);
        instance(2, "Sooner", now + TimeUnit.HOURS.toMillis(1), "Sooner St", 7);
        instance(3, "Other", now, "Elsewhere", 8);
        assertEquals("Sooner St", new CalendarProvider().getNextEventLocation(7L, app));
        assertNull(new CalendarProvider().getNextEventLocation(9L, app));
    }
}
