/*
 * Lets the user pick a destination from the recent trips held in
 * DashboardLauncherService.mLastTrips. A tap saves the trip's text, end coordinates and the time
 * it was set in Prefs, starts a routing request and closes the activity. A long press does the
 * same and also opens Google Maps navigation to that text, leaving this activity open.
 */
package com.peltanor.dashboard.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.peltanor.dashboard.DashboardLauncherService;
import com.peltanor.dashboard.R;
import com.peltanor.dashboard.TripLocation;
import com.peltanor.dashboard.util.Prefs;
import com.peltanor.dashboard.util.Utils;

public class DestinationChooserActivity extends Activity {
    private ListView mDestLv;

    @Override
    public void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
        setContentView(R.layout.dialog_dest_select);

        mDestLv = findViewById(R.id.dest_lv);

        // Make it so the user can't touch outside of the activity to dismiss
        setFinishOnTouchOutside(false);

        // The adapter displays each trip through its toString, the same text later saved as the
        // destination. It reads the shared list directly, so a clicked position indexes
        // mLastTrips.
        ArrayAdapter<TripLocation> mTripsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, DashboardLauncherService.mLastTrips);
        mDestLv.setAdapter(mTripsAdapter);

        mDestLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TripLocation trip = DashboardLauncherService.mLastTrips.get(position);
                String dest = trip.toString();
                // ContactChooserActivity requires KEY_CURRENT_DEST before it sends anything, and
                // WidgetProvider shows it as the widget label.
                Prefs.setString("KEY_CURRENT_DEST", dest);
                Prefs.setDouble("DEST_LAT", trip.end_location.lat);
                Prefs.setDouble("DEST_LON", trip.end_location.lon);
                Prefs.setLong(Prefs.LAST_DESTINATION_SET_TIME, System.currentTimeMillis());
                Utils.triggerRoutingRequest(DestinationChooserActivity.this, dest, true);
                finish();
            }
        });

        mDestLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                TripLocation trip = DashboardLauncherService.mLastTrips.get(position);
                Prefs.setString("KEY_CURRENT_DEST", trip.toString());
                Prefs.setDouble("DEST_LAT", trip.end_location.lat);
                Prefs.setDouble("DEST_LON", trip.end_location.lon);
                Prefs.setLong(Prefs.LAST_DESTINATION_SET_TIME, System.currentTimeMillis());
                Utils.triggerRoutingRequest(DestinationChooserActivity.this, trip.toString(), true);
                // The google.navigation scheme with q set to the trip text asks Maps to start
                // navigation, and setPackage limits the intent to the Google Maps app.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + trip.toString());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                Toast.makeText(DestinationChooserActivity.this, "Navigating to " + trip.toString(), Toast.LENGTH_LONG).show();
                startActivity(mapIntent);
                // Returning true consumes the long press, so the tap handler does not also run and
                // finish the activity.
                return true;
            }
        });
    }

}
