/*
 * Base class for Robolectric tests that need each test to start as if in a new process. Before
 * each test, it nulls the app's static singletons by reflection, resets static flags, and
 * initialises Prefs again. Helpers start a local Directions server and point the directionsUrl
 * setting at it, drive the main looper, sign in through the SDK button, create the service, and
 * list the floating views. The server process is destroyed after every test that started one.
 */
package com.peltanor.dashboard;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;

import com.peltanor.android.sdk.Automatic;
import com.peltanor.dashboard.events.EventBus;
import com.peltanor.dashboard.launcher.Launcher;
import com.peltanor.android.sdk.AutomaticLoginCallbacks;
import com.peltanor.android.sdk.LoginButton;
import com.peltanor.android.sdk.SdkError;
import com.peltanor.dashboard.routing.Routing;
import com.peltanor.dashboard.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps the app's static singletons from one test to the next: each test starts them
 * afresh, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;

    @Before
    public void freshProcess() throws Exception {
        // The singletons are cleared first so that Prefs.init then builds new preferences instead
        // of keeping the last test's.
        app = RuntimeEnvironment.getApplication();
        // These names must match the private fields; if one is renamed, getDeclaredField throws
        // and every test fails in setup.
        clear(Prefs.class, "sPrefs");
        clear(Prefs.class, "sDefaultPrefs");
        clear(DefaultWidgets.class, "sDefaultWidgets");
        clear(Automatic.class, "sInstance");
        clear(EventBus.class, "sBus");
        DashboardLauncherService.isCurrentlyDriving = false;
        DashboardLauncherService.mLastTrips.clear();
        Launcher.mIsForeground = false;
        Prefs.init(app);
        // Clears the record of the last text message sent, so a test only sees messages it caused.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    private Process directionsServer;

    @After
    public void stopDirectionsServer() {
        if (directionsServer != null) {
            directionsServer.destroy();
        }
    }

    /** Starts the Directions stand-in on a free port of 127.0.0.1 and points the app at it. */
    protected void startDirectionsServer() throws Exception {
        // The port argument 0 lets the server pick a free port; stderr is merged into stdout so
        // that every line arrives on one stream.
        directionsServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/directions/DirectionsServer.java", "0").redirectErrorStream(true).start();
        // The first output line must contain the URL. If it holds no "http", indexOf returns -1
        // and substring throws, failing the test.
        String line = new BufferedReader(new InputStreamReader(directionsServer.getInputStream())).readLine();
        Prefs.getDefaultPrefs().edit().putString(Routing.DIRECTIONS_URL_KEY,
                line.substring(line.indexOf("http")) + "/maps/api/directions/json").apply();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work such as routing). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Tries up to 500 times with a 20 ms pause, about 10 seconds in all, then asserts once
        // more so that a timeout fails the test.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** Signs in through the SDK's login button, as the setup's Login step does. */
    protected void logIn() {
        // Both callbacks ignore the outcome; tests judge the sign-in by its effects.
        LoginButton button = new LoginButton(app, null);
        Automatic.get().addLoginButton(button, null, new AutomaticLoginCallbacks() {
            @Override
            public void onLoginSuccess() {
            }

            @Override
            public void onLoginFailure(SdkError error) {
            }
        });
        button.performClick();
    }

    protected DashboardLauncherService createService(boolean proximitySensor) {
        // The sensor is registered before the service is built, so it is already present when the
        // service's onCreate runs.
        if (proximitySensor) {
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                    .addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        }
        return Robolectric.buildService(DashboardLauncherService.class).create().get();
    }

    protected List<View> floatingViews() {
        // The views the app added straight to the window manager, such as floating overlays.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    /** A content provider for tests: the queries are its own, the rest does nothing. */
    public abstract static class TestProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // A null target sets the static field.
        field.set(null, null);
    }
}
