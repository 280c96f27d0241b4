/*
 * Robolectric tests that drive DashboardLauncherService through the Automatic SDK singleton, which
 * delivers drive state, ignition, location, connection and logout events, and then check what the
 * service leaves behind. State passes between the service, the launcher and these tests through
 * Prefs, through the static fields isCurrentlyDriving and mLastTrips, and through local
 * close-launcher broadcasts. The tests cover starting the launcher or only a floating icon when a
 * drive starts, dropping stale destinations, the arrival text, ETA polling and ETA texts, a
 * one-time logout on one app version, dragging and tapping the floating icon, and loading trips on
 * connection.
 */
package com.peltanor.dashboard;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;

import com.peltanor.android.sdk.Automatic;
import com.peltanor.dashboard.launcher.Launcher;
import com.peltanor.dashboard.routing.Route;
import com.peltanor.dashboard.util.Prefs;
import com.peltanor.dashboard.util.Utils;
import com.peltanor.net.events.Location;
import com.peltanor.net.responses.Trip;
import com.peltanor.net.servicebinding.DriveState;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardLauncherServiceTest extends AppTestCase {
    private static final LatLng DEST = new LatLng(37.0, -122.0);
    /**
     * Counts ACTION_CLOSE_LAUNCHER broadcasts; it grows only after countCloseBroadcasts has
     * registered the receiver, so call that before the events being counted.
     */
    private int closeBroadcasts;

    private void countCloseBroadcasts() {
        // The receiver is registered with LocalBroadcastManager, so it counts only broadcasts sent
        // locally, not system-wide ones.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closeBroadcasts++;
            }
        }, new IntentFilter(DashboardLauncherService.ACTION_CLOSE_LAUNCHER));
    }

    /** A trip to DEST with a contact, its destination set at setAgo, the car at `at`. */
    private void trip(long setAgo, LatLng at) {
        // Every trip has a contact number, so the arrival and ETA text paths have somewhere to
        // send.
        Prefs.setString(Prefs.ETA_CONTACT_NUMBER, "5551234567");
        Prefs.setString(Prefs.KEY_CURRENT_DEST, "Home");
        Prefs.setDouble(Prefs.DEST_LAT, DEST.latitude);
        Prefs.setDouble(Prefs.DEST_LON, DEST.longitude);
        // setAgo is in milliseconds before now; the stale-trip and arrival rules below are decided
        // by how old this time is.
        Prefs.setLong(Prefs.LAST_DESTINATION_SET_TIME, System.currentTimeMillis() - setAgo);
        Prefs.setDouble(Prefs.LAST_LAT, at.latitude);
        Prefs.setDouble(Prefs.LAST_LON, at.longitude);
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void driveStartShowsTheLauncherAndWakesTheScreen() {
        createService(true);
        Automatic.get().sendDriveState(DriveState.CURRENTLY_DRIVING);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("LAUNCHED_FROM_SERVICE", false));
        // The drive start must leave a wake lock acquired and still held, not merely acquired and
        // released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(DashboardLauncherService.isCurrentlyDriving);
        assertEquals(DriveState.CURRENTLY_DRIVING, Prefs.getLastDriveState());
    }

    @Test
    public void simulatedDriveModeStartsADrive() {
        DashboardLauncherService service = createService(true);
        // The SIMULATE_DRIVE_MODE extra alone starts a drive, with no drive-state event from the
        // SDK.
        service.onStartCommand(new Intent(app, DashboardLauncherService.class).putExtra("SIMULATE_DRIVE_MODE", true), 0, 1);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("LAUNCHED_FROM_SERVICE", false));
    }

    @Test
    public void driveStartInAPocketShowsOnlyTheFloatingIcon() {
        // Overlay permission is granted so that a floating icon can be added at all.
        ShadowSettings.setCanDrawOverlays(true);
        createService(false);
        Automatic.get().sendIgnition(true);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, floatingViews().size());

        // Ignition off removes the icon that ignition on added.
        Automatic.get().sendIgnition(false);
        assertEquals(0, floatingViews().size());
    }

    @Test
    public void driveStartWithAutoLaunchOffShowsOnlyTheFloatingIcon() {
        ShadowSettings.setCanDrawOverlays(true);
        // The autoLaunch setting is read from the default shared preferences, the same store the
        // settings screen would write.
        Prefs.getDefaultPrefs().edit().putBoolean("autoLaunch", false).apply();
        createService(true);
        Automatic.get().sendDriveState(DriveState.CURRENTLY_DRIVING);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, floatingViews().size());
    }

    @Test
    public void driveStartClearsOnlyStaleTrips() {
        createService(true);
        // Set one hour ago with the car at the destination, the trip is fresh and survives the
        // drive start.
        trip(TimeUnit.HOURS.toMillis(1), DEST);
        Automatic.get().sendDriveState(DriveState.CURRENTLY_DRIVING);
        assertEquals("Home", Prefs.getString(Prefs.KEY_CURRENT_DEST));

        // Set over 20 hours ago.
        Automatic.get().sendDriveState(DriveState.END_DRIVE);
        trip(TimeUnit.HOURS.toMillis(21), new LatLng(0, 0));
        Automatic.get().sendDriveState(DriveState.CURRENTLY_DRIVING);
        assertNull(Prefs.getString(Prefs.KEY_CURRENT_DEST));

        // Ignition off over 5 hours ago.
        Automatic.get().sendIgnition(false);
        trip(TimeUnit.HOURS.toMillis(1), new LatLng(0, 0));
        Prefs.setLong(Prefs.LAST_IGNITION_OFF_TIME, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(6));
        Automatic.get().sendIgnition(true);
        assertNull(Prefs.getString(Prefs.KEY_CURRENT_DEST));

        // No destination coordinates yet.
        Automatic.get().sendIgnition(false);
        trip(TimeUnit.HOURS.toMillis(1), new LatLng(0, 0));
        Prefs.remove(Prefs.DEST_LAT);
        // A stored latitude of 0 is treated as no coordinates, so the destination is dropped even
        // though it is only an hour old.
        Prefs.setDouble(Prefs.DEST_LAT, 0);
        Automatic.get().sendIgnition(true);
        assertNull(Prefs.getString(Prefs.KEY_CURRENT_DEST));
    }

    @Test
    public void driveEndNearTheDestinationTextsTheArrivalAndCloses() {
        countCloseBroadcasts();
        createService(true);
        Automatic.get().sendDriveState(DriveState.CURRENTLY_DRIVING);
        // computeOffset with heading 0 puts the car 100 m north of DEST, well inside the arrival
        // distance.
        trip(TimeUnit.MINUTES.toMillis(30), SphericalUtil.computeOffset(DEST, 100, 0));
        Automatic.get().sendDriveState(DriveState.END_DRIVE);
        idle();

        assertEquals("5551234567", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("I've arrived!", sms().getLastSentTextMessageParams().getText());
        assertNull(Prefs.getString(Prefs.KEY_CURRENT_DEST));
        assertEquals(1, closeBroadcasts);
        // No alarm may be left scheduled after arrival, so ETA polling stops with the drive.
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        assertFalse(DashboardLauncherService.isCurrentlyDriving);
    }

    @Test
    public void arrivalNeedsToBeWithin500MetresOfAFreshDestination() {
        createService(true);
        // At 510 m the car is just outside the arrival distance: no text is sent and the
        // destination is kept.
        trip(TimeUnit.MINUTES.toMillis(30), SphericalUtil.computeOffset(DEST, 510, 0));
        Automatic.get().sendIgnition(true);
        Automatic.get().sendIgnition(false);
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals("Home", Prefs.getString(Prefs.KEY_CURRENT_DEST));

        trip(TimeUnit.HOURS.toMillis(21), SphericalUtil.computeOffset(DEST, 490, 0));
        Automatic.get().sendIgnition(true);
        // Ignition on has just cleared the 21-hour-old destination as stale, so it is seeded again
        // so that ignition off sees a destination, one that is still too old for an arrival.
        trip(TimeUnit.HOURS.toMillis(21), SphericalUtil.computeOffset(DEST, 490, 0));
        Automatic.get().sendIgnition(false);
        assertNull(sms().getLastSentTextMessageParams());

        // Only a destination set 30 minutes ago with the car 490 m away gives the arrival text.
        trip(TimeUnit.MINUTES.toMillis(30), SphericalUtil.computeOffset(DEST, 490, 0));
        Automatic.get().sendIgnition(true);
        Automatic.get().sendIgnition(false);
        assertEquals("I've arrived!", sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void routePollStoresTheEtaTextsItAndPollsAgainInAMinute() throws Exception {
        startDirectionsServer();
        DashboardLauncherService service = createService(true);
        Automatic.get().sendDriveState(DriveState.CURRENTLY_DRIVING);
        trip(0, DEST);
        // A "lat,lng" destination lets the local directions server answer without a geocoder.
        Prefs.setString(Prefs.KEY_CURRENT_DEST, "37.01,-122.0");
        Prefs.getDefaultPrefs().edit().putBoolean("autoSendSMSETA", true).apply();

        // The wakeup receiver does not poll itself; it starts the service, and that start intent
        // is handed to onStartCommand to run the poll.
        new ServiceWakeupReceiver().onReceive(app, new Intent());
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The route poll finishes on another thread, so the test waits for its result before
        // asserting.
        waitFor(() -> Prefs.getString(Prefs.ETA_STRING) != null);

        assertEquals("1 min", Prefs.getString(Prefs.ETA_STRING));
        assertEquals(80, Prefs.getInt(Prefs.ETA_SECONDS));
        // The destination latitude is replaced with the value found for "37.01,-122.0",
        // overwriting the 37.0 set by trip.
        assertEquals(37.01, Prefs.getDouble(Prefs.DEST_LAT), 1e-9);
        assertEquals("My ETA to 37.01,-122.0 is currently 1 min", sms().getLastSentTextMessageParams().getText());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        // The next poll is due one minute after now, with 5 s allowed for the time the test takes.
        assertEquals(System.currentTimeMillis() + 60000, alarm.getTriggerAtMs(), 5000);
        assertEquals(ServiceWakeupReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void etaTextsFollowTheSettingTheCountAndTheFiveMinuteRule() {
        DashboardLauncherService service = createService(true);
        Automatic.get().sendDriveState(DriveState.CURRENTLY_DRIVING);
        trip(0, DEST);
        PolylineOptions line = new PolylineOptions();
        // near is 240 s and far is 360 s, one on each side of five minutes (300 s).
        Route near = new Route("4 mins", 240, Arrays.asList(DEST));
        Route far = new Route("6 mins", 360, Arrays.asList(DEST));

        // The first text goes whatever the ETA, once the setting is on.
        service.onRoutingSuccess(line, far);
        // With autoSendSMSETA off, a route result sends nothing.
        assertNull(sms().getLastSentTextMessageParams());
        Prefs.getDefaultPrefs().edit().putBoolean("autoSendSMSETA", true).apply();
        service.onRoutingSuccess(line, far);
        assertEquals("My ETA to Home is currently 6 mins", sms().getLastSentTextMessageParams().getText());

        // Clearing the last message means a null afterwards proves no new text was sent, not just
        // that the old one remained.
        sms().clearLastSentTextMessageParams();
        // After the first text, another 360 s ETA sends nothing; the first 240 s ETA sends, and a
        // second 240 s ETA again sends nothing.
        service.onRoutingSuccess(line, far);
        assertNull(sms().getLastSentTextMessageParams());
        service.onRoutingSuccess(line, near);
        assertEquals("My ETA to Home is currently 4 mins", sms().getLastSentTextMessageParams().getText());

        sms().clearLastSentTextMessageParams();
        service.onRoutingSuccess(line, near);
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void theServiceLogsOutOnceOnVersion098Beta() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Installing the package with this versionName makes the service see it on creation.
        info.versionName = "0.9.8 beta";
        shadowOf(app.getPackageManager()).installPackage(info);
        logIn();
        createService(true);
        // Creating the service logs the user out on this version, but only the first time; after
        // logging in again, a second service creation keeps the login.
        assertFalse(Automatic.get().isLoggedIn());
        logIn();
        createService(true);
        assertTrue(Automatic.get().isLoggedIn());
    }

    @Test
    public void floatingIconDragsOpensTheLauncherAndIsRemovedByLongPress() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        DashboardLauncherService service = createService(true);
        // showChatHead only starts the service with a request; onStartCommand with that intent is
        // what adds the icon and shows the toast.
        Utils.showChatHead(app);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertEquals("Long-press floating icon to remove", ShadowToast.getTextOfLatestToast());
        View icon = floatingViews().get(0);

        touch(icon, MotionEvent.ACTION_DOWN, 100);
        // A 60-pixel move followed by a 200 ms pause makes the gesture a drag, so its release
        // stores the icon's new y and starts no activity.
        touch(icon, MotionEvent.ACTION_MOVE, 160);
        Thread.sleep(200);
        touch(icon, MotionEvent.ACTION_UP, 160);
        assertEquals(260, Prefs.getInt(Prefs.FLOATER_Y_VALUE));
        assertNull(shadowOf(app).getNextStartedActivity());

        touch(icon, MotionEvent.ACTION_DOWN, 100);
        // A press and release at the same spot, with one second of the main looper run, opens the
        // launcher marked FROM_CHATHEAD and leaves the icon in place.
        touch(icon, MotionEvent.ACTION_UP, 100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("FROM_CHATHEAD", false));
        assertEquals(1, floatingViews().size());

        touch(icon, MotionEvent.ACTION_DOWN, 100);
        // A press held for one second of looper time counts as a long-press and removes the icon.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, floatingViews().size());

        Utils.showChatHead(app);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The icon shown again starts at the y stored by the drag.
        assertEquals(260, ((android.view.WindowManager.LayoutParams) floatingViews().get(0).getLayoutParams()).y);
        Utils.hideChatHead(app);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertEquals(0, floatingViews().size());
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Touches share one timestamp for down time and event time, use a fixed x of 10 and no
        // meta state, so only y and the action change between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    @Test
    public void connectionLoadsDriveStateAndTripsAndLocationsAreKept() {
        countCloseBroadcasts();
        Trip recent = new Trip();
        recent.end_address = new Trip.Address();
        recent.end_address.street_number = "12";
        recent.end_address.street_name = "Main St";
        recent.end_location = new Location(37.0, -122.0);
        // recent ended two days ago and old eight days ago; only recent is expected to be kept.
        recent.ended_at = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
        Trip old = new Trip();
        old.ended_at = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8);
        Automatic.get().trips.addAll(Arrays.asList(recent, old));
        Automatic.get().sendDriveState(DriveState.CURRENTLY_DRIVING);

        DashboardLauncherService service = createService(true);
        // A drive state that arrived before the service existed starts nothing until the service
        // is pinged.
        assertNull(shadowOf(app).getNextStartedActivity());
        logIn();
        // After login, the boot-completed broadcast makes the app start the service with an
        // ACTION_PING intent, which is then delivered by hand.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent ping = shadowOf(app).getNextStartedService();
        assertTrue(ping.getBooleanExtra("ACTION_PING", false));
        service.onStartCommand(ping, 0, 1);

        assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, DashboardLauncherService.mLastTrips.size());
        // A kept trip's text is its street number and street name joined by a space.
        assertEquals("12 Main St", DashboardLauncherService.mLastTrips.get(0).toString());

        Automatic.get().sendLocation(37.5, -122.5);
        assertEquals(37.5, Prefs.getDouble(Prefs.LAST_LAT), 0);
        assertEquals(-122.5, Prefs.getDouble(Prefs.LAST_LON), 0);

        Automatic.get().disconnect();
        idle();
        assertEquals(DriveState.DISCONNECTED, Prefs.getLastDriveState());
        // A disconnect stores DISCONNECTED and closes the launcher once; a logout also clears the
        // destination and closes it again.
        assertEquals(1, closeBroadcasts);

        Prefs.setString(Prefs.KEY_CURRENT_DEST, "Home");
        Automatic.get().logout();
        idle();
        assertNull(Prefs.getString(Prefs.KEY_CURRENT_DEST));
        assertEquals(2, closeBroadcasts);

        service.onDestroy();
        Automatic.get().sendLocation(38.0, -123.0);
        // After onDestroy, location events no longer reach Prefs, so the last stored latitude is
        // still 37.5.
        assertEquals(37.5, Prefs.getDouble(Prefs.LAST_LAT), 0);
    }
}
