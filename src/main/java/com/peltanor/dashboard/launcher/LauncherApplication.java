/*
 * Starts before any other component of the app and gets it ready: it keeps the application context
 * for static helpers and initialises Prefs. IN_SETUP is a process-wide flag for the setup flow.
 */
package com.peltanor.dashboard.launcher;

import android.app.Application;
import android.content.Context;

import com.peltanor.dashboard.util.Prefs;

/**
 * Keeps the application context for the static helpers, and readies Prefs before any component
 * (a receiver included) reads it.
 */
public class LauncherApplication extends Application {
    /** True while the setup flow is on screen. */
    public static boolean IN_SETUP = false;

    private static Context sContext;

    /**
     * Returns null until onCreate has run.
     */
    public static Context context() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // Application.onCreate runs before any activity, service or receiver is created, so Prefs
        // is ready when the boot receiver or the service first reads it.
        Prefs.init(this);
    }
}
