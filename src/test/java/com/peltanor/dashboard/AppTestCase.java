package com.peltanor.dashboard;

import android.app.Application;

import com.peltanor.android.sdk.Automatic;
import com.peltanor.dashboard.events.EventBus;
import com.peltanor.dashboard.launcher.Launcher;
import com.peltanor.dashboard.util.Prefs;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric keeps the app's static singletons from one test to the next: each test starts them
 * afresh, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        clear(Prefs.class, "sPrefs");
        clear(Prefs.class, "sDefaultPrefs");
        clear(DefaultWidgets.class, "sDefaultWidgets");
        clear(Automatic.class, "sInstance");
        clear(EventBus.class, "sBus");
        DashboardLauncherService.isCurrentlyDriving = false;
        DashboardLauncherService.mLastTrips.clear();
        Launcher.mIsForeground = false;
        Prefs.init(app);
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
