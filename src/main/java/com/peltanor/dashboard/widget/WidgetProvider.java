/*
 * Builds each widget instance's remote view with two tap targets: the destination label opens
 * DestinationChooserActivity and the ETA text opens ContactChooserActivity. The label shows the
 * saved current destination when there is one. WidgetConfigActivity also calls onUpdate directly
 * for a newly configured widget.
 */
package com.peltanor.dashboard.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.peltanor.dashboard.R;
import com.peltanor.dashboard.util.Log;
import com.peltanor.dashboard.util.Prefs;

public class WidgetProvider extends AppWidgetProvider {

    public static final String TAG = "WidgetProvider";

    private int[] mIds;

    public static final String EXTRA_CLICK = "com.peltanor.dashboard.widget.ACTION_CLICK";

    private enum Command {
        next, previous, share, url;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[]) {
        Log.d(TAG, "WidgetProvider.onUpdate()");

        // Prefs is set up from the given context before any of its values are read below.
        Prefs.init(context);

        for (int appWidgetId : appWidgetIds) {
            // Build the widget update
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.destination_widget_layout);

            mIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getApplicationContext(), WidgetProvider.class));

            Intent destSelectIntent = new Intent(context, DestinationChooserActivity.class);
            // Using the widget id as the request code keeps a separate PendingIntent for each
            // widget, and FLAG_CANCEL_CURRENT replaces any earlier one with the same id.
            rv.setOnClickPendingIntent(R.id.previous_dests, PendingIntent.getActivity(context, appWidgetId, destSelectIntent, PendingIntent.FLAG_CANCEL_CURRENT) );
            // Without a saved destination, the label keeps the layout's own text.
            if (Prefs.getString("KEY_CURRENT_DEST") != null) {
                rv.setTextViewText(R.id.previous_dests, Prefs.getString("KEY_CURRENT_DEST"));
            }


            Intent contactIntent = new Intent(context, ContactChooserActivity.class);
            rv.setOnClickPendingIntent(R.id.text_eta, PendingIntent.getActivity(context, appWidgetId, contactIntent, PendingIntent.FLAG_CANCEL_CURRENT) );


            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
