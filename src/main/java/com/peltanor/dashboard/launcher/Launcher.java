/*
 * Runs the dashboard screen and carries out the actions that shortcuts and the service request
 * through intent extras. onCreate starts DashboardLauncherService, then joins the shared EventBus
 * and the local close broadcast, and restores the destination and ETA from Prefs. Destination
 * changes travel as SetDestination on the bus: this activity receives its own posts, stores them,
 * and starts routing, and the resulting RoutingUpdate fills in the ETA. Every registration made in
 * onCreate is undone in onDestroy. The tile grid is rebuilt from DefaultWidgets on each resume.
 */
package com.peltanor.dashboard.launcher;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.peltanor.dashboard.CalendarItemSelectFragment;
import com.peltanor.dashboard.DashboardLauncherService;
import com.peltanor.dashboard.DefaultWidgets;
import com.peltanor.dashboard.R;
import com.peltanor.dashboard.SettingsFragment;
import com.peltanor.dashboard.WhatsNewActivity;
import com.peltanor.dashboard.events.EventBus;
import com.peltanor.dashboard.events.Events;
import com.peltanor.dashboard.util.Log;
import com.peltanor.dashboard.util.Prefs;
import com.peltanor.dashboard.util.Utils;
import com.peltanor.dashboard.welcome.WelcomeActivity;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.List;

/**
 * The dashboard: the shortcut grid, the destination and its ETA, the upcoming calendar events and
 * a settings entry. It also acts on the extras that the shortcuts put on its intent.
 */
public class Launcher extends AppCompatActivity {
    private static final String TAG = "Launcher";
    public static final int OVERLAY_PERMISSION_REQ_CODE = 5469;
    /**
     * These two request codes chain together: first the user picks a shortcut-providing activity,
     * then that activity is asked to create its shortcut (see onActivityResult).
     */
    private static final int REQUEST_PICK_SHORTCUT = 1;
    private static final int REQUEST_CREATE_SHORTCUT = 2;

    /** True from onResume to onPause. */
    public static boolean mIsForeground = false;

    private CellLayout mCellLayout;
    private TextView mDestination;
    private TextView mEta;
    private View mSettingsContainer;

    /**
     * Finishes the activity when DashboardLauncherService's ACTION_CLOSE_LAUNCHER local broadcast
     * arrives; it is registered only between onCreate and onDestroy.
     */
    private final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        mCellLayout = findViewById(R.id.cell_layout);
        mDestination = findViewById(R.id.destination);
        mEta = findViewById(R.id.eta);
        mSettingsContainer = findViewById(R.id.settings_container);
        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding the fragment to the back stack lets Back pop it, and the back-stack
                // listener below then hides the container again.
                getFragmentManager().beginTransaction()
                        .replace(R.id.settings_container, new SettingsFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });
        // The settings container shows while the settings are on the back stack.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                mSettingsContainer.setVisibility(getFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        // Issued on every creation; a service that is already running just receives another start
        // command.
        startService(new Intent(this, DashboardLauncherService.class));
        // This must come before handleIntent: navigate posts a SetDestination that this activity
        // itself has to receive in order to store and route it.
        EventBus.get().register(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mCloseReceiver,
                new IntentFilter(DashboardLauncherService.ACTION_CLOSE_LAUNCHER));

        // A first launch opens the welcome flow. Otherwise, the release notes open after an
        // upgrade unless alwaysShowReleaseNotes is off (it defaults to on).
        if (Prefs.isFirstLaunch()) {
            // Recorded so that the first launch after an upgrade can be told apart.
            Prefs.setInt(Prefs.LAST_VERSION_CODE, Utils.getAppVersionCode());
            startActivity(new Intent(this, WelcomeActivity.class));
        } else if (Utils.isFirstLaunchAfterUpgrade() && Prefs.getDefaultPrefs().getBoolean("alwaysShowReleaseNotes", true)) {
            startActivity(new Intent(this, WhatsNewActivity.class));
        }

        // Restores the last destination and ETA. A missing ETA leaves the text empty rather than
        // showing "ETA null".
        showDestination(Prefs.getString(Prefs.KEY_CURRENT_DEST));
        String eta = Prefs.getString(Prefs.ETA_STRING);
        mEta.setText(eta == null ? null : "ETA " + eta);

        // CALENDAR_HIDE_DAY holds a day of the year. Hiding the calendar on day 45 keeps it away
        // for that day only, and it shows again on day 46.
        if (Prefs.getInt(Prefs.CALENDAR_HIDE_DAY) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.calendar_container, new CalendarItemSelectFragment())
                    .commit();
        }

        // The bundle is non-null only when the activity is recreated (after a rotation, for
        // example); by then the intent has already been acted on, so running it again would repeat
        // the navigation or the shortcut picker.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent rather than the one that created the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsForeground = true;
        // Shortcuts added in setup or by ACTION_ADD_WIDGET show on return.
        showShortcuts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsForeground = false;
        // Leaving the foreground while the service reports driving puts up the chat head.
        if (DashboardLauncherService.isCurrentlyDriving) {
            Utils.showChatHead(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.get().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the settings first.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    /**
     * Only the first matching action among navigate, nearest gas and add widget runs.
     * LAUNCHED_FROM_SERVICE is checked separately, so it can combine with any of them. AUTO_NAV
     * defaults to true, so a navigate request starts Maps unless AUTO_NAV is set to false.
     */
    private void handleIntent(Intent intent) {
        Log.d(TAG, Utils.logIntent(intent));
        if (intent.getBooleanExtra("ACTION_NAVIGATE", false)) {
            navigate(intent.getStringExtra("NAVIGATION_LOCATION"), intent.getBooleanExtra("AUTO_NAV", true));
        } else if (intent.getBooleanExtra("ACTION_FIND_NEAREST_GAS", false)) {
            startNavigation("gas station");
        } else if (intent.getBooleanExtra("ACTION_ADD_WIDGET", false)) {
            Intent pickShortcut = new Intent(Intent.ACTION_PICK_ACTIVITY);
            pickShortcut.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
            startActivityForResult(pickShortcut, REQUEST_PICK_SHORTCUT);
        }

        // For a service launch, the phone is woken first. Then, if the override is on and a
        // package is saved, that app opens over the dashboard. A package without a launch intent
        // is skipped silently.
        if (intent.getBooleanExtra("LAUNCHED_FROM_SERVICE", false)) {
            Utils.forcePhoneWakeup(this);
            String overridePackage = Prefs.getString("overrideLaunchActivity_package");
            if (Prefs.getDefaultPrefs().getBoolean("overrideLaunchActivity", false) && overridePackage != null) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(overridePackage);
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty result ends the chain at either step.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PICK_SHORTCUT) {
            // The picked activity is asked for its shortcut.
            startActivityForResult(data, REQUEST_CREATE_SHORTCUT);
        } else if (requestCode == REQUEST_CREATE_SHORTCUT) {
            // The icon resource may be absent; loadIcon then falls back to the default app icon.
            addShortcut(data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME),
                    (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT),
                    (Intent.ShortcutIconResource) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
        }
    }

    /**
     * Adds the shortcut at the first free cell, row by row, kept with the default shortcuts.
     */
    private void addShortcut(String title, Intent intent, Intent.ShortcutIconResource icon) {
        // Cells are scanned row by row, left to right. Example: if row 0 is full and (0,1) is
        // free, the new tile goes to (0,1). If all 4×5 = 20 cells are taken, the toast shows and
        // nothing is added.
        List<ShortcutInfo> shortcuts = DefaultWidgets.get().getDefaultShortcuts();
        boolean[][] taken = new boolean[CellLayout.mCountX][CellLayout.mCountY];
        for (ShortcutInfo shortcut : shortcuts) {
            taken[shortcut.cellX][shortcut.cellY] = true;
        }
        for (int y = 0; y < CellLayout.mCountY; y++) {
            for (int x = 0; x < CellLayout.mCountX; x++) {
                if (!taken[x][y]) {
                    shortcuts.add(new ShortcutInfo(title, x, y, intent, icon));
                    showShortcuts();
                    return;
                }
            }
        }
        Toast.makeText(this, "No room for another shortcut", Toast.LENGTH_SHORT).show();
    }

    private void showShortcuts() {
        // The grid is cleared first because this runs on every resume; otherwise tiles would pile
        // up on top of each other.
        mCellLayout.removeAllViews();
        for (final ShortcutInfo shortcut : DefaultWidgets.get().getDefaultShortcuts()) {
            TextView tile = new TextView(this);
            tile.setGravity(Gravity.CENTER);
            tile.setText(shortcut.title);
            Drawable icon = loadIcon(shortcut.icon);
            // setCompoundDrawables draws nothing for a drawable without bounds, so the icon is
            // sized here to a 48 dp square.
            icon.setBounds(0, 0, Utils.getDp(48), Utils.getDp(48));
            tile.setCompoundDrawables(null, icon, null, null);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Throws ActivityNotFoundException when the target app is not installed;
                        // that case gets a toast rather than a crash.
                        startActivity(shortcut.intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Launcher.this, shortcut.title + " is not installed", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The cell goes into the tile's tag, which CellLayout.onLayout reads.
            mCellLayout.addTile(tile, shortcut.cellX, shortcut.cellY);
        }
    }

    /**
     * The icon is looked up in the other app's resources by its full resource name. If that
     * package is missing, NameNotFoundException is thrown. If the name is unknown, getIdentifier
     * returns 0 and getDrawable(0) throws NotFoundException. Either way the system's default app
     * icon is used.
     */
    private Drawable loadIcon(Intent.ShortcutIconResource icon) {
        if (icon != null) {
            try {
                Resources resources = getPackageManager().getResourcesForApplication(icon.packageName);
                return resources.getDrawable(resources.getIdentifier(icon.resourceName, null, null));
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                Log.w(TAG, "Icon not found: " + icon.resourceName);
            }
        }
        return getResources().getDrawable(android.R.drawable.sym_def_app_icon);
    }

    private void showDestination(String destination) {
        mDestination.setText(destination != null ? destination : "No destination");
    }

    /**
     * Sets the destination and, with autoNav, starts navigating to it.
     */
    private void navigate(String location, boolean autoNav) {
        // Otto delivers this post synchronously, so onSetDestination has already stored the
        // destination and asked for a route before Maps starts. A null location clears the shown
        // destination instead.
        EventBus.get().post(new Events.SetDestination(location, null));
        if (autoNav) {
            startNavigation(location);
        }
    }

    private void startNavigation(String query) {
        // The google.navigation URI starts turn-by-turn directions to the query. setPackage limits
        // the intent to Google Maps, so without that app startActivity throws and a toast shows.
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + query));
        mapIntent.setPackage("com.google.android.apps.maps");
        try {
            startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Google Maps is not installed", Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onSetDestination(Events.SetDestination event) {
        // A non-null destination is saved and timestamped, added to the history, and routed; the
        // outcome returns later as a RoutingUpdate. A null destination only blanks the ETA and the
        // label.
        if (event.description != null) {
            Prefs.setString(Prefs.KEY_CURRENT_DEST, event.description);
            Prefs.setLong(Prefs.LAST_DESTINATION_SET_TIME, System.currentTimeMillis());
            Prefs.updateDestinationHistory(event.description, event.placeId);
            Utils.triggerRoutingRequest(this, event.description, true);
        } else {
            mEta.setText(null);
        }
        showDestination(event.description);
    }

    @Subscribe
    public void onRoutingUpdate(Events.RoutingUpdate event) {
        // A failed update carries a null route, so the route is read only on success.
        mEta.setText(event.success ? "ETA " + event.route.getDurationText() : "ETA unavailable");
    }

    @Subscribe
    public void onCloseCalendar(Events.CloseCalendarEvent event) {
        // The fragment can be missing when it was hidden for today, so the null check avoids
        // removing nothing.
        Fragment calendar = getFragmentManager().findFragmentById(R.id.calendar_container);
        if (calendar != null) {
            getFragmentManager().beginTransaction().remove(calendar).commit();
        }
    }

    @Subscribe
    public void onCalendarNavigateRequest(Events.CalendarNavigateRequest event) {
        // Calendar picks always start navigation right away.
        navigate(event.location, true);
    }
}
