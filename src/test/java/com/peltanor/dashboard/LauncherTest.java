/*
 * Robolectric tests that start the Launcher activity with different intents and saved preferences,
 * then check the tiles it lays out, the services and activities it starts, and the destination and
 * ETA it shows. Each launch goes through launch(), which keeps the controller so a test can later
 * pause the activity or send it a new intent. Started activities are read one at a time from the
 * application shadow, so assertions follow the order in which the launcher starts them.
 */
package com.peltanor.dashboard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.peltanor.dashboard.launcher.CellLayout;
import com.peltanor.dashboard.launcher.Launcher;
import com.peltanor.dashboard.shortcuts.AutoNavNearestGas;
import com.peltanor.dashboard.util.Prefs;
import com.peltanor.dashboard.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LauncherTest extends AppTestCase {
    /**
     * Holds the most recent launch; newIntent and pause act on this activity even after another
     * launcher has been built.
     */
    private ActivityController<Launcher> controller;

    private Launcher launch(Intent intent) {
        controller = Robolectric.buildActivity(Launcher.class, intent).setup();
        return controller.get();
    }

    private Intent mainIntent() {
        // This is the intent the system uses to open the app from the home screen, so it carries
        // no navigate or widget extras.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private String nextStartedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Gives the class name for an explicit intent, otherwise the data string, for example
        // "google.navigation:q=…", and null when nothing was started; each call uses up one
        // started activity.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchShowsTilesStartsServiceAndOpensSetup() {
        Launcher launcher = launch(mainIntent());
        CellLayout cells = launcher.findViewById(R.id.cell_layout);
        // A first launch lays out the two default tiles, Voice Search and Dialer.
        assertEquals(2, cells.getChildCount());
        assertEquals("Voice Search", ((TextView) cells.getChildAt(0)).getText().toString());
        assertEquals("Dialer", ((TextView) cells.getChildAt(1)).getText().toString());
        // Dialer's position is in whole-number fractions of the layout: for a 1000 by 500 layout
        // it sits at left 750 and top 200, with integer division rounding down.
        assertEquals(cells.getWidth() * 3 / 4, cells.getChildAt(1).getLeft());
        assertEquals(cells.getHeight() * 2 / 5, cells.getChildAt(1).getTop());
        assertEquals(DashboardLauncherService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(WelcomeActivity.class.getName(), nextStartedActivity());

        cells.getChildAt(1).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void firstLaunchAfterAnUpgradeOpensWhatsNewUnlessTurnedOff() throws Exception {
        Prefs.setBoolean(Prefs.IS_FIRST_LAUNCH, false);
        // A recorded version code of 0 is older than the installed one, so What's New opens; the
        // next launch opens nothing because the current code is now recorded.
        Prefs.setInt(Prefs.LAST_VERSION_CODE, 0);
        launch(mainIntent());
        assertEquals(WhatsNewActivity.class.getName(), nextStartedActivity());

        launch(mainIntent());
        assertNull(nextStartedActivity());

        Prefs.setInt(Prefs.LAST_VERSION_CODE, 0);
        // With alwaysShowReleaseNotes off, an upgrade opens nothing.
        Prefs.getDefaultPrefs().edit().putBoolean("alwaysShowReleaseNotes", false).apply();
        launch(mainIntent());
        assertNull(nextStartedActivity());

        // Version 0.9.8 beta shows it once even with no version recorded.
        Prefs.remove(Prefs.LAST_VERSION_CODE);
        Prefs.getDefaultPrefs().edit().putBoolean("alwaysShowReleaseNotes", true).apply();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionName = "0.9.8 beta";
        shadowOf(app.getPackageManager()).installPackage(info);
        launch(mainIntent());
        assertEquals(WhatsNewActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void navigateShortcutSetsTheDestinationRoutesAndShowsTheEta() throws Exception {
        Prefs.setBoolean(Prefs.IS_FIRST_LAUNCH, false);
        startDirectionsServer();
        createService(true);
        Prefs.setDouble(Prefs.LAST_LAT, 37.0);
        Prefs.setDouble(Prefs.LAST_LON, -122.0);
        Intent navigate = new Intent(app, Launcher.class).putExtra("ACTION_NAVIGATE", true)
                .putExtra("NAVIGATION_LOCATION", "37.01,-122.0");
        Launcher launcher = launch(navigate);

        // A "lat,lng" navigate request starts navigation at once and records the destination, the
        // time it was set and a history entry.
        assertEquals("google.navigation:q=37.01,-122.0", nextStartedActivity());
        assertEquals("37.01,-122.0", Prefs.getString(Prefs.KEY_CURRENT_DEST));
        assertEquals(System.currentTimeMillis(), Prefs.getLong(Prefs.LAST_DESTINATION_SET_TIME), 5000);
        assertTrue(Prefs.getString(Prefs.DESTINATION_HISTORY).contains("37.01,-122.0"));
        assertEquals("37.01,-122.0", text(launcher, R.id.destination));
        waitFor(() -> text(launcher, R.id.eta).equals("ETA 1 min"));
        ActivityController<Launcher> relaunch = Robolectric.buildActivity(Launcher.class, mainIntent()).setup();
        // A fresh launcher shows the stored ETA as soon as it is set up, without waiting for a new
        // route.
        assertEquals("ETA 1 min", text(relaunch.get(), R.id.eta));
        relaunch.destroy();

        // No geocoder stands in: a street address finds no route.
        controller.newIntent(new Intent(app, Launcher.class).putExtra("ACTION_NAVIGATE", true)
                .putExtra("NAVIGATION_LOCATION", "Home").putExtra("AUTO_NAV", false));
        assertNull(nextStartedActivity());
        assertEquals("Home", text(launcher, R.id.destination));
        waitFor(() -> text(launcher, R.id.eta).equals("ETA unavailable"));
    }

    @Test
    public void addWidgetPicksAShortcutActivityAndAddsItsTileAtTheFirstFreeCell() {
        Prefs.setBoolean(Prefs.IS_FIRST_LAUNCH, false);
        // The add-widget extra opens the system activity picker first; the picked shortcut
        // activity is then started for its result.
        Launcher launcher = launch(new Intent(app, Launcher.class).putExtra("ACTION_ADD_WIDGET", true));
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());

        Intent picked = new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(new ComponentName(app, AutoNavNearestGas.class));
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, picked);
        Intent create = shadowOf(app).getNextStartedActivity();
        Activity gas = Robolectric.buildActivity(AutoNavNearestGas.class, create).setup().get();
        // The shortcut activity's own result intent is passed back, which is what gives the tile
        // its label and its launch intent.
        shadowOf(launcher).receiveResult(create, Activity.RESULT_OK, shadowOf(gas).getResultIntent());

        TextView tile = (TextView) ((CellLayout) launcher.findViewById(R.id.cell_layout)).getChildAt(2);
        assertEquals("Nearest Gas", tile.getText().toString());
        // The new tile takes the first free cell at the top left; the two default tiles sit in
        // other cells.
        assertEquals(0, tile.getLeft());
        assertEquals(0, tile.getTop());
        tile.performClick();
        // The tile's intent goes back to this launcher as a new intent, and that intent starts
        // navigation to "gas station".
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("google.navigation:q=gas station", nextStartedActivity());
    }

    @Test
    public void launchFromTheServiceWakesTheScreenAndOpensTheOverrideApp() {
        Prefs.setBoolean(Prefs.IS_FIRST_LAUNCH, false);
        Prefs.getDefaultPrefs().edit().putBoolean("overrideLaunchActivity", true).apply();
        // The override points at this app, so the started activity is Launcher itself.
        Prefs.setString("overrideLaunchActivity_package", app.getPackageName());
        Launcher launcher = launch(new Intent(app, Launcher.class).putExtra("LAUNCHED_FROM_SERVICE", true));

        assertEquals(Launcher.class.getName(), nextStartedActivity());
        // A launch from the service sets FLAG_TURN_SCREEN_ON on the window.
        assertTrue((launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
    }

    @Test
    public void goingToTheBackgroundWhileDrivingAsksForTheIconAndDriveEndCloses() {
        Prefs.setBoolean(Prefs.IS_FIRST_LAUNCH, false);
        launch(mainIntent());
        assertTrue(Launcher.mIsForeground);
        // Clearing first drops the service start from the launch itself, so the next one found
        // comes from the pause.
        shadowOf(app).clearStartedServices();
        // The static flag is set directly, as if a drive were in progress, so pausing asks the
        // service for the floating icon.
        DashboardLauncherService.isCurrentlyDriving = true;
        controller.pause();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(DashboardLauncherService.ACTION_SHOW_CHATHEAD, false));

        // The close broadcast is sent locally, the way the service sends it, and it finishes the
        // launcher.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DashboardLauncherService.ACTION_CLOSE_LAUNCHER));
        idle();
        assertTrue(controller.get().isFinishing());
    }
}
