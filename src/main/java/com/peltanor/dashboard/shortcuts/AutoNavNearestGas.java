package com.peltanor.dashboard.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.peltanor.dashboard.R;
import com.peltanor.dashboard.launcher.Launcher;
import com.peltanor.dashboard.util.Log;

/**
 * A simple activity that allows for creating a Nearest Gas shortcut.
 */
public class AutoNavNearestGas extends Activity {
    private static final String TAG = "AutoNavNearestGas";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Only the create-shortcut action returns a shortcut, and finish() delivers the result set
        // just before.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            setupShortcut();
            finish();
        } else {
            // Other actions only log, and no result is set.
            Log.w(TAG, "Warning: Should have created shortcut, but instead ended up past the intent filter!");
        }
    }

    private void setupShortcut() {
        // First, set up the shortcut intent: it brings us directly to our launcher.
        Intent i = new Intent(this, Launcher.class);
        // Tapping the shortcut opens Launcher with this flag as its only extra.
        i.putExtra("ACTION_FIND_NEAREST_GAS", true);

        // Then, set up the container intent (the response to the caller)
        Intent resultIntent = new Intent();
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Nearest Gas");
        // The icon is passed as a resource reference to this package's drawable, not as a bitmap.
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
                this, R.drawable.shortcut_instagas);
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // Now, return the result to the launcher
        setResult(RESULT_OK, resultIntent);
    }
}
