/*
 * Runs in the background alongside the car SDK and watches drive state, ignition and location
 * callbacks to decide when to open the dashboard activity or a draggable floating icon over other
 * apps. Ignition-on or a drive-start state clears a stale trip and marks driving. It then shows
 * the launcher, or only the icon when the proximity sensor says the phone is covered. Ignition-off
 * or drive end checks the last location against the stored destination, may text the ETA contact,
 * and closes everything. Routing requests from the event bus produce an ETA that is stored in
 * preferences, and each success schedules a one-minute alarm whose ROUTE_POLL start command
 * requests the route again while driving, which forms a poll loop that can send ETA texts.
 */
package com.peltanor.dashboard;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.peltanor.android.sdk.Automatic;
import com.peltanor.android.sdk.SdkError;
import com.peltanor.android.sdk.ServiceBindingCallback;
import com.peltanor.android.sdk.events.AutomaticCoreAppQueryListener;
import com.peltanor.android.sdk.events.ConnectionStateListener;
import com.peltanor.android.sdk.events.DriveStateListener;
import com.peltanor.android.sdk.events.IgnitionEventListener;
import com.peltanor.android.sdk.events.LocationEventListener;
import com.peltanor.dashboard.events.EventBus;
import com.peltanor.dashboard.events.Events;
import com.peltanor.dashboard.launcher.Launcher;
import com.peltanor.dashboard.routing.AbstractRouting;
import com.peltanor.dashboard.routing.Route;
import com.peltanor.dashboard.routing.Routing;
import com.peltanor.dashboard.routing.RoutingListener;
import com.peltanor.dashboard.util.Log;
import com.peltanor.dashboard.util.Prefs;
import com.peltanor.dashboard.util.Utils;
import com.peltanor.net.events.BaseEvent;
import com.peltanor.net.events.IgnitionEvent;
import com.peltanor.net.events.TripsEvent;
import com.peltanor.net.responses.Trip;
import com.peltanor.net.servicebinding.DriveState;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One instance registers itself with the sensor manager, the SDK and the event bus in onCreate and
 * unregisters in onDestroy, so every callback below reads and writes the same fields and the same
 * trip preference keys.
 */
public class DashboardLauncherService extends Service implements SensorEventListener, DriveStateListener,
        ConnectionStateListener, IgnitionEventListener, LocationEventListener, RoutingListener {
    public static final String TAG = "DashboardLauncherServic";

    /**
     * Straight-line distance in meters within which weHaveArrived counts the last known location
     * as being at the destination.
     */
    public static final float WERE_HERE_THRESHOLD_METERS = 500.0f;
    public final static String ACTION_CLOSE_LAUNCHER = "com.peltanor.dashboard.ACTION_CLOSE_LAUNCHER";
    public static final String ACTION_SHOW_CHATHEAD = "com.peltanor.dashboard.ACTION_SHOW_CHATHEAD";
    public static final String ACTION_HIDE_CHATHEAD = "com.peltanor.dashboard.ACTION_HIDE_CHATHEAD";
    public static final String ROUTE_POLL = "ROUTE_POLL";
    private static final Integer TEXT_WHEN_THIS_CLOSE_MINUTES = 5; // Only text the contact if we're less than this far away from destination
    /**
     * Seven days, 604,800,000 ms, subtracted from the current time to get the start of the trip
     * history queried in onConnect.
     */
    private static final long TRIP_LOOKBACK_MILLIS = TimeUnit.DAYS.toMillis(7);
    /**
     * One minute, 60,000 ms, between route poll alarms; each alarm is one-shot and has to be
     * scheduled again after it fires.
     */
    private static final Long ROUTE_POLL_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    /**
     * 20 hours, 72,000,000 ms; a destination set longer ago than this makes tripIsStale return
     * true.
     */
    private static final Long MAX_TRIP_LENGTH = TimeUnit.HOURS.toMillis(20);
    /**
     * 5 hours, 18,000,000 ms; a stored ignition-off time older than this makes the trip stale once
     * isCurrentlyDriving is false.
     */
    public static final Long MAX_REST_STOP_TIME = TimeUnit.HOURS.toMillis(5);
    /**
     * Static so tripIsStale can read it; maybeShowAutoDash sets it true when driving and
     * closeAutoDash sets it false, and while it is true the rest-stop test in tripIsStale is
     * skipped.
     */
    public static boolean isCurrentlyDriving = false;

    /**
     * Rebuilt from the SDK trip query each time onConnect runs; it is static and public, so other
     * code can read it without a service reference.
     */
    public static List<TripLocation>mLastTrips= new ArrayList<>();
    private SharedPreferences mSharedPrefs;
    /**
     * Shared by the floating icon and its touch listener: the listener changes x and y on this
     * same object, and maybeShowChatHead resets gravity, x and y before each add.
     * FLAG_NOT_FOCUSABLE leaves key input with the window beneath.
     */
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
    private ImageView chatHead;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * True when the proximity sensor reads closer than MIN_DISTANCE_CM, or when there is no sensor
     * at all; it decides between the full launcher and the floating icon.
     */
    private boolean mPhoneIsInPocket;
    private float maxRange;

    private WindowManager mWindowManager;
    private float lastMeasurement;
    private long lastMeasurementTime;

    /**
     * Two seconds; only a proximity reading newer than this updates mPhoneIsInPocket.
     */
    private final long MEASUREMENT_IS_STALE = TimeUnit.SECONDS.toMillis(2);

    /**
     * Readings below 5 cm count as covered. For example, 0.0 cm means the phone is in a pocket and
     * 8.0 cm means it is not.
     */
    private final float MIN_DISTANCE_CM = 5.0f;
    /**
     * Guards against adding the icon view twice and tells removeChatHead whether removeView is
     * needed.
     */
    private Boolean mChatHeadActive = false;

    /**
     * Mirrored to preferences through setDriveState so the last state survives a service restart;
     * onCreate reloads it.
     */
    private DriveState mDriveState = DriveState.UNKNOWN;

    /**
     * A touch held longer than this many milliseconds is treated as a drag rather than a tap.
     */
    private float CLICK_TIME_MS = 175;
    private Sensor mProximitySensor;
    private SensorManager mSensorManager;

    private Intent alarmIntent;
    /**
     * Built once in onCreate with request code 234 and reused for both scheduling and cancelling,
     * so a cancel matches the alarm that was set.
     */
    private PendingIntent alarmPendingIntent;

    public DashboardLauncherService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only by start commands, listeners and the event bus.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "DashboardLauncherService.onCreate()");
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Must run before Prefs.getLastDriveState and every other Prefs call in this service.
        Prefs.init(this); // Init static prefs with context
        mDriveState = Prefs.getLastDriveState();
        // Registers the @Subscribe methods that receive routing requests.
        EventBus.get().register(this);

        // Sets mSensorManager, which onDestroy later uses to unregister.
        registerProximitySensorListener();

        Automatic.get().addDriveStateListener(this);
        Automatic.get().addIgnitionEventListener(this);
        Automatic.get().addConnectionStateListener(this);
        Automatic.get().addLocationEventListener(this);

        alarmIntent = new Intent(this, ServiceWakeupReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any matching pending intent left from an earlier instance
        // before a new one is made, so an alarm built on the old one no longer fires.
        alarmPendingIntent = PendingIntent.getBroadcast(this, 234, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Runs before the login check below, so that check sees the state left by any migration.
        checkMigrationTasks(Utils.getAppVersionName());

        if (Automatic.get().isLoggedIn()) {
            Automatic.get().bindService();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the launcher, cancels the poll alarm, releases the wake lock and removes the icon
        // before the listeners are detached.
        closeAutoDash(true);
        mSensorManager.unregisterListener(this);
        EventBus.get().unregister(this);
        Automatic.get().removeDriveStateListener(this);
        Automatic.get().removeIgnitionEventListener(this);
        Automatic.get().removeConnectionStateListener(this);
        Automatic.get().removeLocationEventListener(this);
    }

    // Received each time the SensorManager detects a proximity event, which is basically top half of screen covered or not
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            lastMeasurement = event.values[0];
            Log.v(TAG, "Got proximity sensor measurement: " + lastMeasurement + " cm");
            lastMeasurementTime = System.currentTimeMillis();
        }

        // A proximity event has just set lastMeasurementTime, so this branch always runs for it.
        // Only an event of another type arriving with an old reading reaches the else branch,
        // which keeps the previous pocket state.
        if (System.currentTimeMillis() < lastMeasurementTime + MEASUREMENT_IS_STALE) {
            if (lastMeasurement < MIN_DISTANCE_CM) {
                mPhoneIsInPocket = true;
            } else {
                mPhoneIsInPocket = false;
            }
            Log.v(TAG, "mPhoneIsInPocket = " + mPhoneIsInPocket);

        } else {
            Log.i(TAG, "Using last measurement for proximity state: " + lastMeasurement + " (" + (System.currentTimeMillis() - lastMeasurementTime) + " ms ago");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.i(TAG, "onAccuracyChanged()");
    }

    @Override
    public void onDriveStateChanged(DriveState newDriveState) {
        Log.i(TAG, "Drive State Changed: State is now: " + newDriveState);
        // Only two transitions act here: any non-driving state to CURRENTLY_DRIVING, and
        // CURRENTLY_DRIVING or IGNITION_WAIT to END_DRIVE. Any other report, such as IGNITION_WAIT
        // itself, is logged but not stored in mDriveState.
        if (!mDriveState.equals(DriveState.CURRENTLY_DRIVING) && newDriveState.equals(DriveState.CURRENTLY_DRIVING)) {
            // Must run before maybeShowAutoDash. That method sets isCurrentlyDriving, which would
            // switch off the rest-stop test inside tripIsStale.
            clearStaleTrips();
            setDriveState(newDriveState);
            // Reads mDriveState, so it has to follow setDriveState.
            maybeShowAutoDash();
        } else if ((mDriveState.equals(DriveState.CURRENTLY_DRIVING) || mDriveState.equals(DriveState.IGNITION_WAIT)) && newDriveState.equals(DriveState.END_DRIVE)) {
            setDriveState(newDriveState);
            driveFinished();
        }
    }

    @Override
    public void onDisconnect() {
        setDriveState(DriveState.DISCONNECTED);
        Log.i(TAG, "onDisconnect()");
        // Passing true also dismisses the launcher and stops the route poll.
        closeAutoDash(true);
    }

    @Override
    public void onConnect() {
        Log.i(TAG, "onConnect()");
        try {
            Automatic.get().queryCurrentDriveState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Asks for trips from the last seven days. The response replaces mLastTrips entirely,
        // wrapping each Trip in a TripLocation, and is cast to TripsEvent without a check.
        Automatic.get().queryTrips(System.currentTimeMillis() - TRIP_LOOKBACK_MILLIS, new AutomaticCoreAppQueryListener() {
            @Override
            public void onResponse(BaseEvent event) {
                mLastTrips.clear();
                for (Trip trip : ((TripsEvent) event).trips) {
                    mLastTrips.add(new TripLocation(trip));
                }
            }
        });
    }

    @Override
    public void onLogout() {
        Log.i(TAG, "onLogout()");
        // Resetting to UNKNOWN means the next drive start or ignition-on counts as a new drive.
        setDriveState(DriveState.UNKNOWN);
        closeAutoDash(true);
        // Removes the destination, ETA, SMS counters and contact so none of them carries over
        // after logout.
        clearTripPrefs();
    }

    @Override
    public void onIgnitionEvent(IgnitionEvent ignitionEvent) {
        String ignitionState = ignitionEvent.ignitionStatus ? "on" : "off";
        Log.d(TAG, "Ignition " + ignitionState.toUpperCase() + ": Ignition is now " + ignitionState);
        if (ignitionEvent.ignitionStatus) {
            // Ignition-on acts as a drive start only when not already driving, so repeated
            // ignition-on events do not reopen the launcher.
            if (!mDriveState.equals(DriveState.CURRENTLY_DRIVING)) {
                clearStaleTrips();
                setDriveState(DriveState.CURRENTLY_DRIVING);
                maybeShowAutoDash();
            }
        } else {
            // Ignition-off ends the drive only from CURRENTLY_DRIVING. The time is stored first so
            // that tripIsStale, called inside driveFinished, sees a fresh ignition-off time.
            if (mDriveState.equals(DriveState.CURRENTLY_DRIVING)) {
                Prefs.setLong("LAST_IGNITION_OFF_TIME", System.currentTimeMillis());
                setDriveState(DriveState.END_DRIVE);
                driveFinished();
            }
        }
    }

    private void driveFinished() {
        if (weHaveArrived()) {
            if (!tripIsStale()) {
                if (hasContact()) {
                    String phoneNum = Prefs.getString("KEY_ETA_CONTACT_NUMBER");
                    String msg = "I've arrived!";
                    Utils.sendSMS(phoneNum, msg);
                }

                // Posts an empty destination to the bus before the trip prefs are removed.
                EventBus.get().post(new Events.SetDestination(null, null));
                clearTripPrefs();
            }
        }
        // Fire this regardless; this will close the floating icon if it was floating
        closeAutoDash(true);
    }

    private boolean hasContact() {
        // Only presence is checked; the stored number is passed to Utils.sendSMS as it is.
        if (Prefs.getString("KEY_ETA_CONTACT_NUMBER") != null) {
            Log.i(TAG, "Contact has been loaded in!");
            return true;
        } else {
            Log.w(TAG, "No contact was loaded in; not sending any arrival messages");
            return false;
        }
    }

    /**
     * Returns false only when a destination and a nonzero DEST_LAT are stored, the destination was
     * set within 20 hours, and the rest-stop test passes. Example: destination set 3 h ago,
     * ignition off 6 h ago and not driving gives stale; the same with isCurrentlyDriving true
     * gives not stale.
     */
    private boolean tripIsStale() {
        // A DEST_LAT of exactly 0 counts as no destination; onRoutingSuccess writes it only after
        // a route with points is found.
        if (Prefs.getString("KEY_CURRENT_DEST") != null && Prefs.getDouble("DEST_LAT") != 0) {
            Log.d(TAG, "Found current destination!");
            Long lastDestSetTime = Prefs.getLong("LAST_DESTINATION_SET_TIME");
            if (System.currentTimeMillis() - lastDestSetTime > MAX_TRIP_LENGTH) {
                Log.w(TAG, "Trip is stale: Last destination was set over " + MAX_TRIP_LENGTH + " ms ago.");
                return true;
            } else {
                Log.d(TAG, "Destination was set " + (System.currentTimeMillis() - lastDestSetTime) + " ms ago.");
            }
            // Test the last time the ignition was on; if it was a long time ago, assume the trip ended.
            // We'll be more generous about this test if they are still technically driving but have been stopped for a while
            Long lastIgnOff = Prefs.getLong("LAST_IGNITION_OFF_TIME");

            // A stored ignition-off time of -1 skips this test and the trip counts as not stale.
            if (!isCurrentlyDriving && lastIgnOff != -1 && System.currentTimeMillis() - lastIgnOff > MAX_REST_STOP_TIME) {
                Log.w(TAG, "Trip is stale: Last ignition off was over " + MAX_REST_STOP_TIME + " ms ago.");
                return true;
            } else {
                Log.d(TAG, "Last ignition off was " + lastIgnOff + " ms ago");
                Log.i(TAG, "Trip is not stale!");
                return false;
            }
        } else {
            Log.w(TAG, "Trip is stale: No destination set");
            return true;
        }
    }

    /**
     * Builds two Location objects from the stored last position and the destination, then compares
     * their distanceTo result in meters. For example, 499 m counts as arrived and 501 m does not.
     */
    private boolean weHaveArrived() {
        Location currentLoc = new Location("none");
        currentLoc.setLatitude(Prefs.getDouble("LAST_LAT"));
        currentLoc.setLongitude(Prefs.getDouble("LAST_LON"));

        Location destinationLoc = new Location("none");
        destinationLoc.setLatitude(Prefs.getDouble("DEST_LAT"));
        destinationLoc.setLongitude(Prefs.getDouble("DEST_LON"));

        Float distanceToDestination = currentLoc.distanceTo(destinationLoc);
        Log.d(TAG, "Distance to destination is: " + distanceToDestination + " meters.  Threshold for arrival is " + WERE_HERE_THRESHOLD_METERS + " meters");
        if (distanceToDestination <= WERE_HERE_THRESHOLD_METERS) {
            Log.w(TAG, "Within " + WERE_HERE_THRESHOLD_METERS + " meters of destination.  Assuming you have arrived.");
            return true;
        } else {
            return false;
        }
    }


    /**
     * Called when a drive starts; it drops trip data that tripIsStale rejects, so an old
     * destination, contact or SMS count does not apply to the new drive.
     */
    private void clearStaleTrips() {
        if (tripIsStale()) {
            clearTripPrefs();
            Log.e(TAG, "Cleared stale trips!  Assuming that we are starting a new drive.");
        }
    }

    @Subscribe
    public void onRoutingRequest(Events.RoutingRequest event) {
        // The origin comes from the event's coordinates and the destination from its destination
        // field; the result comes back through the RoutingListener methods below.
        LatLng start = new LatLng(event.lat, event.lon);
        Routing routing = new Routing.Builder()
                .travelMode(AbstractRouting.TravelMode.DRIVING)
                .withListener(this)
                .destination(event.destination)
                .origin(start)
                .build();
        routing.execute();
    }

    @Override
    public void onLocationEvent(com.peltanor.net.events.Location location) {
        Log.w(TAG, "Got location from SDK");
        // These are the coordinates weHaveArrived compares with the destination.
        Prefs.setDouble("LAST_LAT", location.lat);
        Prefs.setDouble("LAST_LON", location.lon);
    }

    @Override
    public void onRoutingFailure() {
        // Posts a failed update so subscribers stop waiting for an ETA.
        EventBus.get().post(new Events.RoutingUpdate(false));
    }

    @Override
    public void onRoutingStart() {
        Log.i(TAG, "onRoutingStart()");
    }

    @Override
    public void onRoutingSuccess(PolylineOptions polylineOptions, Route route) {
        // Stores the route duration both as display text and as seconds; okToSendSMS compares
        // ETA_SECONDS with the five-minute limit.
        Prefs.setLong("LAST_ROUTING_CHECK_TIME", System.currentTimeMillis());
        Prefs.setString("KEY_ETA_STRING", route.getDurationText());
        Prefs.setInt("ETA_SECONDS", route.getDurationSeconds());
        Log.i(TAG, "Got ETA Seconds as: " + route.getDurationSeconds() + ", and ETA_STRING as: " + route.getDurationText());

        if (route.getPoints().size() > 0) {
            // The last point of the route polyline is taken as the destination, and this is what
            // tripIsStale and weHaveArrived read.
            Double destLat = route.getPoints().get(route.getPoints().size() - 1).latitude;
            Double destLon = route.getPoints().get(route.getPoints().size() - 1).longitude;
            Prefs.setDouble("DEST_LAT", destLat);
            Prefs.setDouble("DEST_LON", destLon);

            Log.i(TAG, "Setting destination lat / lon to: " + destLat + ", " + destLon);

            String destinationAddress = Prefs.getString("KEY_CURRENT_DEST");
            // Read back from the prefs just written, so it is null only when
            // route.getDurationText() returned null.
            String etaMinutes = Prefs.getString("KEY_ETA_STRING");

            if (etaMinutes == null) {
                Log.e(TAG, "Error, couldn't calculate ETA");
            } else {
                EventBus.get().post(new Events.RoutingUpdate(true, route, polylineOptions));

                // Starts or restarts the one-minute poll. Each ROUTE_POLL start command calls
                // triggerRoutingRequest, whose result lands here again and reschedules the alarm.
                scheduleWakeupAlarm();
                // Texts only when the auto-send preference is on, okToSendSMS allows it and
                // tripIsStale accepts the trip. KEY_LAST_SMS_SENT is updated only when sendSMS
                // reports success.
                if (Prefs.getDefaultPrefs().getBoolean("autoSendSMSETA", false) && okToSendSMS()) {
                    if (!tripIsStale()) {
                        String message = "My ETA to " + destinationAddress + " is currently " + etaMinutes;
                        Boolean success = Utils.sendSMS(Prefs.getString("KEY_ETA_CONTACT_NUMBER"), message);
                        if (success) {
                            Prefs.setLong("KEY_LAST_SMS_SENT", System.currentTimeMillis());
                        }
                    }
                }
            }
        } else {
            Log.e(TAG, "Error, couldn't get destination lat/lon, bailing out.");
        }
    }

    @Subscribe
    public void onStopRoutingRequest(Events.StopRouting event) {

    }

    @Override
    public void onRoutingCancelled() {
        Log.w(TAG, "Warning: Routing cancelled");
        EventBus.get().post(new Events.RoutingUpdate(false));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void scheduleWakeupAlarm() {
        cancelWakeupAlarms();
        Log.d(TAG, "Scheduling new wakeup alarm");
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, ROUTE_POLL_INTERVAL + System.currentTimeMillis(), alarmPendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, ROUTE_POLL_INTERVAL + System.currentTimeMillis(), alarmPendingIntent);
        }
    }

    /**
     * Cancels using the same PendingIntent that scheduling used; with nothing pending it has no
     * effect.
     */
    private void cancelWakeupAlarms() {
        Log.w(TAG, "Cancelled wakeup alarm");
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmPendingIntent);
    }

    public void maybeShowAutoDash() {
        maybeShowAutoDash(false);
    }

    /**
     * Decision order: with autoLaunch off, only the floating icon is considered. Otherwise, while
     * driving or waiting on ignition, force or a covered phone gives the icon, and an uncovered
     * phone gets the full launcher with the screen woken. Any other state shows nothing. Example:
     * driving with the phone reading 8 cm opens the launcher.
     */
    public void maybeShowAutoDash(Boolean force) {
        Log.i(TAG, "DriveState = " + mDriveState);
        if (!mSharedPrefs.getBoolean("autoLaunch", true)) {
            Log.w(TAG, "Not launching b/c autolaunch = false");
            maybeShowChatHead();
        } else if (mDriveState == DriveState.CURRENTLY_DRIVING || mDriveState == DriveState.IGNITION_WAIT) {
            // Set before any UI is shown so tripIsStale skips its rest-stop test while this drive
            // is shown.
            isCurrentlyDriving = true;
            if (force) {
                // maybeShowChatHead still requires CURRENTLY_DRIVING when not forced, so in
                // IGNITION_WAIT the icon branches show nothing.
                maybeShowChatHead();
            } else {
                if (mPhoneIsInPocket) {
                    maybeShowChatHead();
                } else {
                    showLauncher();
                    wakeupPhone();
                }
            }
        } else {
            Log.w("Dashboard", "Not showing autodash chathead b/c not currently driving and not ignition wait");
        }
    }

    private void maybeShowChatHead() {
        maybeShowChatHead(false);
    }

    private void maybeShowChatHead(Boolean force) {

        // All of these must hold: no icon already shown, driving or forced, launcher not in front,
        // and the showChatHead preference on (default true). From Android M on, the overlay also
        // needs the draw-over-other-apps permission.
        if (!mChatHeadActive && (mDriveState == DriveState.CURRENTLY_DRIVING || force) && !Launcher.mIsForeground && mSharedPrefs.getBoolean("showChatHead", true)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
                chatHead = new ImageView(this);
                chatHead.setImageResource(R.drawable.ic_floater);

                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.x = 0;

                // A stored -1 means no saved drag position, so the icon starts 200 px below the
                // top; otherwise it returns to where the last drag ended.
                Integer initialY = Prefs.getInt("FLOATER_Y_VALUE");
                if (initialY == -1) {
                    params.y = 200;
                } else {
                    params.y = initialY;
                }
                // mChatHeadActive is set only after addView returns, so an exception here leaves
                // the flag false.
                mWindowManager.addView(chatHead, params);
                mChatHeadActive = true;

                setChatHeadMovement();
            } else {
                Log.e(TAG, "Not drawing overlay because the system settings wont allow it.");
            }
        }
    }

    private void showLauncher() {
        Intent startLauncher = new Intent(this, Launcher.class);
        // NEW_TASK is required to start an activity from a service context; the extra marks the
        // launch as coming from this service.
        startLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startLauncher.putExtra("LAUNCHED_FROM_SERVICE", true);
        startActivity(startLauncher);
    }

    // Wake up the phone / screen and dismiss the keyguard
    private void wakeupPhone() {
        Utils.acquireWakeLock(this);
        Utils.dismissKeyGuard(this);
    }

    /**
     * Attaches drag, tap and long-press handling to the icon, then shows the removal hint.
     */
    private void setChatHeadMovement() {

        try {
            chatHead.setOnTouchListener(new View.OnTouchListener() {
                // Same object as params, so changes made here are what updateViewLayout applies,
                // and the next show resets them.
                private WindowManager.LayoutParams paramsF = params;
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                private long tapTimeDown;
                private long tapTimeUp;
                private boolean isMovement;
                final Handler handler = new Handler();
                // Fires after the system long-press timeout unless cancelled first. It removes the
                // icon and cancels the poll alarm, which stops further polls and ETA texts until a
                // new route succeeds.
                Runnable mLongPressed = new Runnable() {
                    public void run() {
                        if (chatHead != null) {
                            chatHead.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                        }
                        removeChatHead();
                        cancelWakeupAlarms();
                    }
                };

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            tapTimeDown = System.currentTimeMillis();
                            isMovement = false;
                            initialX = paramsF.x;
                            initialY = paramsF.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();

                            // Arms the long-press; ACTION_UP or a move of more than 10 px cancels
                            // it.
                            handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
                            break;
                        case MotionEvent.ACTION_UP:
                            tapTimeUp = System.currentTimeMillis();
                            // A release before the long-press timeout is no long press.
                            handler.removeCallbacks(mLongPressed);

                            long timeDiff = tapTimeUp - tapTimeDown;
                            // Example: held 300 ms counts as a drag, so y is saved and nothing
                            // launches; held 100 ms counts as a tap and opens the dashboard unless
                            // the launcher is already in front. Duration alone decides, so a still
                            // press held past 175 ms also counts as a drag.
                            if (timeDiff > CLICK_TIME_MS) {
                                isMovement = true;
                                Prefs.setInt("FLOATER_Y_VALUE", paramsF.y);
                            }

                            if (!isMovement && !Launcher.mIsForeground) {
                                chatHead.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                                Utils.launchAutoDash(DashboardLauncherService.this);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Only y follows the finger; x stays at 0 against the right edge.
                            // Example: start y 200, touch at 500, finger now at 560 gives y 260.
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                            checkLongPress(event.getRawY());
                            break;
                    }
                    // Runs for every action, including ones not handled above; returning false
                    // leaves the event unconsumed.
                    mWindowManager.updateViewLayout(chatHead, paramsF);
                    return false;
                }

                private void checkLongPress(float newY) {
                    // More than 10 px of vertical travel cancels the pending long-press.
                    if (Math.abs(initialTouchY - newY) > 10) {
                        handler.removeCallbacks(mLongPressed);
                    }
                }
            });
        } catch (Exception e) {
            // If the listener cannot be attached, the hint below is skipped.
            e.printStackTrace();
            return;
        }

        // Show tooltip only the first few times
        Integer count = Prefs.getInt("ICON_TOOLTIP_SHOW_COUNT");
        // The hint shows while the stored count is 4 or less and the count rises by one each time,
        // so it stops once the count passes 4.
        if (count <= 4) {
            Toast.makeText(this, "Long-press floating icon to remove", Toast.LENGTH_SHORT).show();
            count++;
            Prefs.setInt("ICON_TOOLTIP_SHOW_COUNT", count);
        }
    }

    /**
     * With false, only the icon is removed and the wake lock released; the launcher and poll alarm
     * stay. With true, a local ACTION_CLOSE_LAUNCHER broadcast asks the launcher to close and the
     * alarm is cancelled.
     */
    private void closeAutoDash(Boolean alsoCloseLauncher) {
        Log.w(TAG, "Called closeAutoDash()");
        isCurrentlyDriving = false;
        if (alsoCloseLauncher) {
            Intent closeIntent = new Intent(ACTION_CLOSE_LAUNCHER);
            mLocalBroadcastManager.sendBroadcast(closeIntent);
            Log.d(TAG, "Sent ACTION_CLOSE_LAUNCHER broadcast");
            cancelWakeupAlarms();
        }
        Utils.releaseWakeLock();
        removeChatHead();
    }

    private void removeChatHead() {
        if (chatHead != null) {
            try {
                if (mChatHeadActive) {
                    // The flag is cleared before removeView, so a failed removal still lets a
                    // later maybeShowChatHead add a new icon.
                    mChatHeadActive = false;
                    mWindowManager.removeView(chatHead);
                }
            } catch (Exception e) {
                // Ignore errors while removing the floating icon
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // After a START_STICKY restart the intent is null, and the command then does nothing.
        if (intent != null) {
            Log.v(TAG, "onStartCommand()");
            // completeWakefulIntent is called on every path of a ping, after the bind result when
            // logged in and at once otherwise.
            if (intent.hasExtra("ACTION_PING")) {
                if (Automatic.get().isLoggedIn()) {
                    Automatic.get().bindService(new ServiceBindingCallback() {
                        @Override
                        public void onBindingResponse(boolean success, SdkError sdkError) {
                            if (success) {
                                Log.w(TAG, "Bound and authenticated!");
                            }
                            ServiceBroadcastReceiver.completeWakefulIntent(intent);
                        }
                    });
                } else {
                    ServiceBroadcastReceiver.completeWakefulIntent(intent);
                }
            } else if (intent.hasExtra(ACTION_SHOW_CHATHEAD)) {
                // When logged out, no drive state comes from the SDK, so the icon is forced past
                // the driving check.
                if (Automatic.get().isLoggedIn()) {
                    maybeShowChatHead(false);
                } else {
                    maybeShowChatHead(true);
                }
            } else if (intent.hasExtra(ACTION_HIDE_CHATHEAD)) {
                // Passing false keeps the launcher and the poll alarm.
                closeAutoDash(false);
            } else if (intent.hasExtra(ROUTE_POLL)) {
                Log.w(TAG, "Got route poll request");
                // Each poll re-requests the route for the stored destination and sets the next
                // alarm; once driving stops, the loop ends by cancelling the alarm.
                if (mDriveState == DriveState.CURRENTLY_DRIVING) {
                    Utils.triggerRoutingRequest(this, Prefs.getString("KEY_CURRENT_DEST"), false);
                    scheduleWakeupAlarm();
                } else {
                    Log.e(TAG, "Not currently driving!  Not restarting route poll.  No more texts will be sent");
                    cancelWakeupAlarms();
                }
                ServiceWakeupReceiver.completeWakefulIntent(intent);
            } else if (intent.hasExtra("SIMULATE_DRIVE_MODE")) {
                // Enters driving without the SDK and then runs the normal show logic.
                setDriveState(DriveState.CURRENTLY_DRIVING);
                maybeShowAutoDash();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    /**
     * Every state change goes through here so the field and the stored preference stay in step.
     */
    private void setDriveState(DriveState driveState) {
        mDriveState = driveState;
        Prefs.setDriveState(driveState);
    }

    private void registerProximitySensorListener() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Proximity sensor determines if phone is in your pocket by sensing if top of phone is covered.
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Without a sensor the phone is treated as always in the pocket, so maybeShowAutoDash
        // shows only the floating icon.
        if (mProximitySensor != null) {
            mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            // Maximum range reported by the proximity sensor
            maxRange = mProximitySensor.getMaximumRange();
        } else {
            Log.e(TAG, "No proximity sensor found!  Will always launch floating icon.");
            mPhoneIsInPocket = true;
        }
    }

    /**
     * Leaves LAST_LAT, LAST_LON, LAST_IGNITION_OFF_TIME and the icon and tooltip keys in place.
     */
    private void clearTripPrefs() {
        Log.w(TAG, "Clearing all trip prefs!");
        Prefs.remove("KEY_ETA_CONTACT_NUMBER");
        Prefs.remove("ETA_SECONDS");
        Prefs.remove("KEY_ETA_STRING");
        Prefs.remove("KEY_LAST_SMS_SENT");
        Prefs.remove("SMS_LAST_SENT_COUNT");
        Prefs.remove("KEY_CURRENT_DEST");
        Prefs.remove("DEST_LAT");
        Prefs.remove("DEST_LON");
        Prefs.remove("LAST_DESTINATION_SET_TIME");
    }

    /**
     * Returns true at once when KEY_LAST_SMS_SENT is -1, before the preference, count and ETA
     * checks. Otherwise it needs the auto-send preference, fewer than 2 texts sent, and an ETA
     * under 300 s. Example: count 1 and ETA 240 s gives true; ETA 420 s gives false.
     */
    private static boolean okToSendSMS() {
        Long lastSent = Prefs.getLong("KEY_LAST_SMS_SENT");
        Integer smsSentCount = Prefs.getInt("SMS_LAST_SENT_COUNT");
        Integer etaSeconds = Prefs.getInt("ETA_SECONDS");
        String timeLeft = Prefs.getString("KEY_ETA_STRING");
        Log.d(TAG, "Inside okToSendSMS() with lastSent: " + lastSent + ", smsSentCount = " + smsSentCount + ", and timeLeft = " + timeLeft);
        if (lastSent == -1) {
            Log.i(TAG, "Sending SMS because lastSent == -1");
            return true;
        }

        if (!Prefs.getDefaultPrefs().getBoolean("autoSendSMSETA", false)) {
            Log.e(TAG, "Not sending ETA SMS because preference was set to false!");
            return false;
        }

        // Never send more than 2 texts per trip
        if (smsSentCount < 2) {
            // Only send texts if we're within 5 minutes of our destination
            if (etaSeconds < TEXT_WHEN_THIS_CLOSE_MINUTES * 60) {
                Log.i(TAG, "We are less than " + TEXT_WHEN_THIS_CLOSE_MINUTES + " minutes away, so sending SMS!");
                return true;
            } else {
                Log.w(TAG, "We are more than " + TEXT_WHEN_THIS_CLOSE_MINUTES + " min away from our destination, so not sending a text.");
                return false;
            }
        } else {
            Log.w(TAG, "Already sent 2 SMS's, so not sending any more.");
            return false;
        }
    }

    /**
     * Runs once for this version name, guarded by a stored flag named after the version.
     */
    private void checkMigrationTasks(String newVersion) {
        // The version text is compared ignoring case, and the flag is stored only after the logout
        // call returns.
        if (newVersion.equalsIgnoreCase("v0.9.8 beta")) {
            if (!Prefs.getBoolean("0.9.8 beta")) {
                Automatic.get().logout();
                Prefs.setBoolean("0.9.8 beta", true);
            }
        }
    }
}
