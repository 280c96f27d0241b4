package com.peltanor.dashboard.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.peltanor.dashboard.R;
import com.peltanor.dashboard.launcher.Launcher;
import com.peltanor.dashboard.util.Log;

/**
 * A simple activity that allows for creating an AddMoreWidgets shortcut.
 */
public class AddMoreWidgetsShortcutActivity extends Activity {
    private static final String TAG = "AddMoreShortcutActivity";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Only the create-shortcut request is answered: the result set in setupShortcut() reaches
        // the caller when finish() runs.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            setupShortcut();
            finish();
        } else {
            // Any other action only logs, and no result is set.
            Log.w(TAG, "Warning: Should have created shortcut, but instead ended up past the intent filter!");
        }
    }

    private void setupShortcut() {
        // First, set up the shortcut intent: it brings us to the launcher with the add-widget flag set.
        Intent i = new Intent(this, Launcher.class);
        // The shortcut carries just this flag, so tapping it opens Launcher with ACTION_ADD_WIDGET
        // set to true.
        i.putExtra("ACTION_ADD_WIDGET", true);

        // Then, set up the container intent (the response to the caller)
        Intent resultIntent = new Intent();
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Add More");
        // An icon resource rather than a bitmap, so the drawable is resolved from this package
        // when the icon is shown.
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
                this, R.drawable.shortcut_add_more);
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // Now, return the result to the launcher
        setResult(RESULT_OK, resultIntent);
    }
}
