/*
 * Shows a list of timed calendar events that have a location and fall near the current time, and
 * reports the user's choice over the EventBus. onResume wires the buttons and list, then calls
 * getUpcomingEvents, which rewrites the static CalendarQuery window and queries the calendar
 * provider twice: once for plain events and once for recurring instances, whose parent events are
 * looked up by id. A tap posts a navigation request, and a long press stores the location and
 * posts it as the destination. Every exit path ends in finishFragment, which asks listeners to
 * close the fragment rather than removing it itself.
 */
package com.peltanor.dashboard;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.peltanor.dashboard.events.EventBus;
import com.peltanor.dashboard.events.Events;
import com.peltanor.dashboard.util.Log;
import com.peltanor.dashboard.util.Prefs;
import com.peltanor.dashboard.widget.CalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Fragment} that lists upcoming calendar events with a location, so the user can navigate to one
 * or set it as the destination.
 */
public class CalendarItemSelectFragment extends Fragment {
    /**
     * Holder returned by getQuery and created on first use; the values getUpcomingEvents reads are
     * static fields of CalendarQuery, so they are shared by every caller.
     */
    private static CalendarQuery sCalendarQuery;
    private static final String TAG = "CalendarItemSelectFragment";
    /**
     * Together with the look-behind, the query window covers eight hours centred two hours back
     * from the moment of the query.
     */
    private static final long CALENDAR_LOOKAHEAD = TimeUnit.HOURS.toMillis(6);
    private static final long CALENDAR_LOOKBEHIND = TimeUnit.HOURS.toMillis(2);

    /**
     * Starts empty so it is never null, and is replaced on each resume; click positions index into
     * this list, which is the same list the adapter was built from.
     */
    private List<CalendarEvent> mCalendarEvents = new ArrayList<>();
    private Button mCancel;
    private Button mDismissToday;
    private ListView mCalendarEventsLv;
    public CalendarEventAdapter mCalendarEventAdapter;

    /**
     * Lazily creates a single CalendarQuery on first call and returns the same one afterwards.
     */
    public static CalendarQuery getQuery() {
        if (sCalendarQuery == null) {
            sCalendarQuery = new CalendarQuery();
        }
        return sCalendarQuery;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list and both buttons come from this layout; the click handlers are attached later
        // in onResume, after the views exist.
        View view = inflater.inflate(R.layout.dialog_dest_select, container, false);
        mCalendarEventsLv = (ListView) view.findViewById(R.id.dest_lv);
        mCancel = (Button) view.findViewById(R.id.cancel);
        mDismissToday = (Button) view.findViewById(R.id.dismissToday);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // "Dismiss today" records today's day of the year, then closes; for example, on 1 February
        // this stores 32.
        mDismissToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                Prefs.setInt("CALENDAR_HIDE_DAY", day);
                finishFragment();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishFragment();
            }
        });

        // Clears any stored hide-day each time the fragment resumes.
        Prefs.remove("CALENDAR_HIDE_DAY");

        // A tap posts a navigation request for the raw location of the chosen event.
        mCalendarEventsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final CalendarEvent event = mCalendarEvents.get(position);
                EventBus.get().post(new Events.CalendarNavigateRequest(event.locationRaw));
                finishFragment();
            }
        });

        mCalendarEventsLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final CalendarEvent event = mCalendarEvents.get(position);
                // A long press stores the location and sets it as the destination instead of
                // navigating to it. It is consumed, so no click follows on release.
                Prefs.setString("KEY_CURRENT_DEST", event.locationRaw);
                EventBus.get().post(new Events.SetDestination(event.locationRaw, null));
                finishFragment();
                return true;
            }
        });

        // Events are queried again on every resume, so the list reflects the calendar at that
        // moment.
        mCalendarEvents = getUpcomingEvents(getActivity());

        // finishFragment only posts an event, so execution carries on and an adapter over the
        // empty list is still set.
        if (mCalendarEvents.size() == 0)
            finishFragment();

        // The adapter copies the list into arrays when it is built, so later changes to
        // mCalendarEvents are not shown.
        mCalendarEventAdapter = new CalendarEventAdapter(getActivity(), mCalendarEvents);
        mCalendarEventsLv.setAdapter(mCalendarEventAdapter);
    }

    /**
     * Only posts CloseCalendarEvent; whatever listens on the bus is what actually closes the
     * fragment.
     */
    public void finishFragment() {
        EventBus.get().post(new Events.CloseCalendarEvent());
    }


    /**
     * Collects plain events that lie fully inside the window, sorted by start time, then appends
     * recurring instances in the window whose parent has a location and is not all-day. Instances
     * whose title and location match an entry already collected are skipped.
     */
    public static List<CalendarEvent> getUpcomingEvents(Context context) {
        final List<CalendarEvent> events = new ArrayList<>();
        // The window is taken from now on every query, not once when the class loads.
        long now = System.currentTimeMillis();
        // Overwrites the shared query fields so the window moves with the clock. For example, at
        // 10:00 the window is 08:00 to 16:00, so a 09:00–11:00 event is kept but a 15:00–17:00
        // event is left out by the main query.
        CalendarQuery.startTime = Long.toString(now - CALENDAR_LOOKBEHIND);
        CalendarQuery.endTime = Long.toString(now + CALENDAR_LOOKAHEAD);
        // The empty third argument fills the "location != ?" placeholder, which drops events whose
        // location is blank.
        CalendarQuery.selectionArgs = new String[]{CalendarQuery.startTime, CalendarQuery.endTime, ""};
        CalendarQuery.instanceUri = Uri.parse("content://com.android.calendar/instances/when/" + CalendarQuery.startTime + "/" + CalendarQuery.endTime);

        //First, look for main events within the query window
        Cursor cur = context.getContentResolver().query(CalendarQuery.uri, CalendarQuery.projectionIn, CalendarQuery.selection, CalendarQuery.selectionArgs, CalendarQuery.sortOrder);

        // A null cursor and an empty cursor are both treated as "no events", and only a warning is
        // logged.
        if (cur != null && cur.getCount() > 0) {
            Log.d(TAG, "Found " + cur.getCount() + " main events.");
            while (cur.moveToNext()) {
                Log.i(TAG, cur.getString(0));
                // Column indexes follow projectionIn: 0 is the title, 1 the start, 2 the end and 3
                // the location. The start and end are read as text and parsed to longs.
                final CalendarEvent event = new CalendarEvent(cur.getString(0), Long.parseLong(cur.getString(1)), Long.parseLong(cur.getString(2)), cur.getString(3));
                // Events whose CalendarEvent start or end time is zero are dropped.
                if (event.startTimeGMT != 0 && event.endTimeGMT != 0)
                    events.add(event);
            }
        } else {
            Log.w(TAG, "No upcoming main calendar events found.");
        }

        // The first cursor is closed before the variable is reused for the instances query.
        if (cur != null) cur.close();

        // The window is encoded in the instances URI path, so no selection is passed here.
        cur = context.getContentResolver().query(CalendarQuery.instanceUri, CalendarQuery.instanceProjection, null, null, null);

        if (cur != null && cur.getCount() > 0) {
            Log.d(TAG, "Found " + cur.getCount() + " instance events.");
            while (cur.moveToNext()) {
                // For each instance, runs a separate query for its parent event by EVENT_ID
                // (column 0), using the same all-day and non-blank-location filters as the main
                // query.
                Cursor parentCur = context.getContentResolver().query(CalendarQuery.uri, CalendarQuery.projectionIn, CalendarQuery.individualSelection, new String[]{String.valueOf(cur.getInt(0)), ""}, null);
                if (parentCur != null && parentCur.getCount() > 0) {
                    Log.d(TAG, "Found " + parentCur.getCount() + " parent events");
                    while (parentCur.moveToNext()) {
                        Log.i(TAG, parentCur.getString(0));
                        // Title and location come from the parent, but start and end come from the
                        // instance row, so a recurring event shows this occurrence's times.
                        final CalendarEvent event = new CalendarEvent(parentCur.getString(0), Long.parseLong(cur.getString(1)), Long.parseLong(cur.getString(2)), parentCur.getString(3));
                        boolean alreadyAdded = false;
                        // The instance is treated as a duplicate if any collected event has a
                        // non-null title equal to the parent's title and a location equal to it
                        // ignoring case.
                        for (CalendarEvent e : events)
                            if (e.title != null && e.title.equals(parentCur.getString(0)) && e.locationRaw.equalsIgnoreCase(parentCur.getString(3)))
                                alreadyAdded = true;
                        if (!alreadyAdded)
                            events.add(event);
                    }
                } else {
                    // No parent row matched, meaning the parent is all-day or has a null or empty
                    // location.
                    Log.w(TAG, "Error: Instance found, but the parent event didn't have a location or was all-day.");
                }
                if (parentCur != null) parentCur.close();
            }
        } else {
            Log.w(TAG, "No upcoming instanced calendar events found.");
        }
        if (cur != null) cur.close();
        // Main events come first in start order, followed by instance events in provider order.
        return events;
    }


    /**
     * Query parameters shared through static fields; startTime, endTime, selectionArgs and
     * instanceUri are reassigned on each getUpcomingEvents call.
     */
    public static class CalendarQuery {
        /**
         * Set again by getUpcomingEvents before each query. The window runs from 2 hours before
         * that moment (now − 7,200,000 ms) to 6 hours after it (now + 21,600,000 ms).
         */
        public static String startTime = Long.toString(System.currentTimeMillis() - CALENDAR_LOOKBEHIND);
        public static String endTime = Long.toString(System.currentTimeMillis() + CALENDAR_LOOKAHEAD);

        public static Uri uri = CalendarContract.Events.CONTENT_URI;
        public static String[] projectionIn = new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events._ID};
        /**
         * The selection uses three placeholders in order: window start, window end and the
         * excluded location value.
         */
        public static String selection = CalendarContract.Events.DTSTART + " >= ? AND " + CalendarContract.Events.DTEND + " <= ? AND " + CalendarContract.Events.ALL_DAY + " = 0 AND " + CalendarContract.Events.EVENT_LOCATION + " IS NOT NULL AND " + CalendarContract.Events.EVENT_LOCATION + " != ?";
        public static String[] selectionArgs = {startTime, endTime, ""};
        public static String sortOrder = CalendarContract.Events.DTSTART + " ASC";

        /**
         * This initial value uses the window from class load and is replaced before each query.
         */
        public static Uri instanceUri = Uri.parse("content://com.android.calendar/instances/when/" + startTime + "/" + endTime);
        public static String[] instanceProjection = new String[]{CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END};
        public static String individualSelection = CalendarContract.Events._ID + " = ? AND " + CalendarContract.Events.ALL_DAY + " = 0 AND " + CalendarContract.Events.EVENT_LOCATION + " IS NOT NULL AND " + CalendarContract.Events.EVENT_LOCATION + " != ?";
    }

    /**
     * Renders each event as a title row plus a start-time-and-short-location row.
     */
    public class CalendarEventAdapter extends ArrayAdapter<CalendarEvent> {
        private final Context context;
        private CalendarEvent[] values;

        public CalendarEventAdapter(Context context, List<CalendarEvent> values) {
            // The superclass and the values field each receive their own array built from the
            // list.
            super(context, R.layout.calendar_entry_item, values.toArray(new CalendarEvent[values.size()]));
            this.values = values.toArray(new CalendarEvent[values.size()]);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a new row on every call.
            View rowView = inflater.inflate(R.layout.calendar_entry_item, parent, false);
            final TextView title = (TextView) rowView.findViewById(R.id.title);
            final TextView location = (TextView) rowView.findViewById(R.id.location);

            title.setText(values[position].title);
            // For example, the second line reads the event's readable start time, then " at ",
            // then its short location.
            location.setText(values[position].startTimeHumanReadable + " at " + values[position].locationShort);

            return rowView;
        }

        /**
         * Replaces the array that getView reads and invalidates the list so it redraws.
         */
        public void updateEvents(List<CalendarEvent> events) {
            this.values = events.toArray(new CalendarEvent[events.size()]);
            notifyDataSetInvalidated();
        }
    }

}
