/*
 * A static wrapper over one private SharedPreferences file named by MAIN_KEY, plus lazily created
 * default preferences. init must run before any other accessor, because each one uses sPrefs
 * directly. Missing keys read back as false, null, 0 or -1, depending on the type; isFirstLaunch
 * and getLastDriveState have their own defaults. Writes go through apply, so readers in the same
 * process see the new value at once. Destination history is kept as a JSON list, newest first,
 * capped at MAX_HISTORY_SIZE.
 */
package com.peltanor.dashboard.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.peltanor.dashboard.adapters.DestinationAutoComplete;
import com.peltanor.dashboard.launcher.LauncherApplication;
import com.peltanor.net.servicebinding.DriveState;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Prefs {
    public static final String MAIN_KEY = "AUTODASH";
    /**
     * Upper bound on stored destination history entries; older ones are cut off in
     * updateDestinationHistory.
     */
    private static final int MAX_HISTORY_SIZE = 20;
    public static final String LAST_VEHICLE_ID = "LAST_VEHICLE_ID";
    public static final String DEST_LAT = "DEST_LAT";
    public static final String DEST_LON = "DEST_LON";
    public static final String LAST_LAT = "LAST_LAT";
    public static final String LAST_LON = "LAST_LON";
    public static final String KEY_DRIVE_STATE = "LAST_DRIVE_STATE";
    public static final String LAST_SMS_SENT_COUNT = "SMS_LAST_SENT_COUNT";
    public static final String LAST_WARNING_SMS = "LAST_WARNING_SMS";
    public static final String LAST_VERSION_CODE = "LAST_VERSION_CODE";
    public static final String LAST_ROUTING_CHECK_TIME = "LAST_ROUTING_CHECK_TIME";
    public static final String LAST_IGNITION_OFF_TIME = "LAST_IGNITION_OFF_TIME";
    public static final String ETA_STRING = "KEY_ETA_STRING";
    public static final String ETA_SECONDS = "ETA_SECONDS";
    public static final String ETA_CONTACT_NUMBER = "KEY_ETA_CONTACT_NUMBER";
    public static final String CONTACT_SELECT_HISTORY = "CONTACT_SELECT_HISTORY";
    public static final String LAST_SMS_SENT_TIMESTAMP = "KEY_LAST_SMS_SENT";
    public static final String KEY_BETA_APP_FIXED = "0.9.8 beta";
    public static final String KEY_CURRENT_DEST = "KEY_CURRENT_DEST";
    public static final String KEY_MAP_ZOOM_LEVEL = "KEY_MAP_ZOOM_LEVEL";
    public static final String CALENDAR_HIDE_DAY = "CALENDAR_HIDE_DAY";
    public static final String LAST_DESTINATION_SET_TIME = "LAST_DESTINATION_SET_TIME";
    public static final String DESTINATION_HISTORY = "DESTINATION_HISTORY";
    public static final String FLOATER_Y_VALUE = "FLOATER_Y_VALUE";
    public static final String ICON_TOOLTIP_SHOW_COUNT = "ICON_TOOLTIP_SHOW_COUNT";
    public static final String IS_FIRST_LAUNCH = "IS_FIRST_LAUNCH";
    public static final String KEY_FULLSCREEN_MODE = "FULLSCREENIMMERSIVE";

    /**
     * Separate from sPrefs: the application's default preferences, created on first use from
     * LauncherApplication.context().
     */
    private static SharedPreferences sDefaultPrefs;
    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        // Later calls keep the first instance, so the context passed then is ignored.
        if (sPrefs == null) {
            sPrefs = context.getSharedPreferences(MAIN_KEY, Context.MODE_PRIVATE);
        }
    }

    public static boolean getBoolean(String key) {
        return sPrefs.getBoolean(key, false);
    }

    public static void setBoolean(String key, Boolean value) {
        sPrefs.edit().putBoolean(key, value).apply();
    }

    public static String getString(String key) {
        return sPrefs.getString(key, null);
    }

    public static DriveState getLastDriveState() {
        String state = sPrefs.getString(KEY_DRIVE_STATE, null);
        // The state is stored by enum name; UNKNOWN is returned when nothing is stored, and
        // valueOf throws IllegalArgumentException for a name that matches no constant.
        return state != null ? DriveState.valueOf(state) : DriveState.UNKNOWN;
    }

    public static void setDriveState(DriveState driveState) {
        sPrefs.edit().putString(KEY_DRIVE_STATE, driveState.name()).apply();
    }

    public static void setFloat(String key, float value) {
        sPrefs.edit().putFloat(key, value).apply();
    }

    public static float getFloat(String key) {
        return sPrefs.getFloat(key, 0);
    }

    public static void setString(String key, String value) {
        sPrefs.edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        sPrefs.edit().remove(key).apply();
    }

    public static int getInt(String key) {
        // -1 marks a missing int, so a stored -1 cannot be told apart from no value.
        return sPrefs.getInt(key, -1);
    }

    public static void setLong(String key, long value) {
        sPrefs.edit().putLong(key, value).apply();
    }

    public static void setInt(String key, Integer value) {
        sPrefs.edit().putInt(key, value).apply();
    }

    /**
     * Returned boxed, with -1 when the key is missing.
     */
    public static Long getLong(String key) {
        return sPrefs.getLong(key, -1);
    }

    public static void setDouble(String key, double value) {
        // A double is stored as its raw 64-bit pattern in a long slot, because SharedPreferences
        // has no double type; getDouble reverses this.
        sPrefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public static double getDouble(String key) {
        // A missing key returns the bit pattern of -1.0, so it reads back as -1.0.
        return Double.longBitsToDouble(sPrefs.getLong(key, Double.doubleToLongBits(-1)));
    }

    public static boolean isFirstLaunch() {
        // Defaults to true, unlike getBoolean, so a fresh install counts as a first launch.
        return sPrefs.getBoolean(IS_FIRST_LAUNCH, true);
    }

    public static SharedPreferences getDefaultPrefs() {
        if (sDefaultPrefs == null) {
            sDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(LauncherApplication.context());
        }
        return sDefaultPrefs;
    }

    public static void updateDestinationHistory(String description, String placeId) {
        // When no history is stored, getString returns null and Gson returns null for it, which
        // the next check replaces with an empty list.
        List<DestinationAutoComplete> history = Utils.getGson().fromJson(
                Prefs.getString(Prefs.DESTINATION_HISTORY), new TypeToken<Collection<DestinationAutoComplete>>() {
                }.getType());
        if (history == null) {
            history = new ArrayList<>();
        }

        DestinationAutoComplete completion = new DestinationAutoComplete(placeId, description);
        boolean alreadyAdded = false;
        for (DestinationAutoComplete destinationAutoComplete : history) {
            // Matching ignores case and uses the description only, so "Home" and "home" count as
            // the same entry even with different place ids.
            if (destinationAutoComplete.description.equalsIgnoreCase(description)) {
                alreadyAdded = true;
            }
        }

        if (!alreadyAdded) {
            // A duplicate is not added and not moved, so the earlier position is kept.
            history.add(0, completion); // Most recent entry first
        }

        if (history.size() > MAX_HISTORY_SIZE) {
            // Keeps the 20 newest entries; for example, a 21st entry drops the last, oldest one.
            history = history.subList(0, MAX_HISTORY_SIZE);
        }
        sPrefs.edit().putString(Prefs.DESTINATION_HISTORY, Utils.getGson().toJson(history)).apply();
    }
}
