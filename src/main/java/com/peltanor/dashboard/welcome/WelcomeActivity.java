/*
 * Hosts the setup flow in one fragment container and tracks whether setup is on screen through the
 * shared LauncherApplication.IN_SETUP flag. onCreate picks the first fragment from the launching
 * intent. The lifecycle callbacks raise the flag on create and resume and lower it on pause, stop
 * and destroy, and destroying the activity also records that the first launch is over. Fragments
 * can take over the back key by registering a listener, and the result of the overlay-permission
 * settings screen becomes the saved floating-icon preference.
 */
package com.peltanor.dashboard.welcome;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.peltanor.dashboard.R;
import com.peltanor.dashboard.launcher.LauncherApplication;
import com.peltanor.dashboard.util.Prefs;

public class WelcomeActivity extends AppCompatActivity {

    public static final int FROM_SETUP = 492;

    public static int OVERLAY_PERMISSION_REQ_CODE = 334;

    private SetupBackPressedListener mBackPressedListener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tile_holder);
        LauncherApplication.IN_SETUP = true;

        // Only the presence of the LOGIN_ONLY extra is checked, not its value. With it, only the
        // login fragment is shown, in standalone mode; without it, the flow starts at the
        // introduction.
        if (getIntent().hasExtra("LOGIN_ONLY")) {
            LoginFragment fragment = new LoginFragment();
            fragment.isStandalone(true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setup_fragment_container, fragment)
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setup_fragment_container, new IntroductionFragment())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If request was for draw-over-from settings
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            // Set before the version check, so the usage step sees that the settings screen was
            // visited even below Android M, where the preference below is left unchanged.
            UsageFragment.showedOverdrawSettings = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The stored preference follows what the user actually granted on the settings
                // screen.
                if (!Settings.canDrawOverlays(this)) {
                    // SYSTEM_ALERT_WINDOW permission not granted...
                    Prefs.getDefaultPrefs().edit().putBoolean("showChatHead", false).apply();
                    Toast.makeText(this, "Floating icon disabled!", Toast.LENGTH_SHORT).show();
                } else {
                    Prefs.getDefaultPrefs().edit().putBoolean("showChatHead", true).apply();
                    Toast.makeText(this, "Floating icon enabled!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A registered listener fully replaces the default back handling, because super is not
        // called in that case.
        if (mBackPressedListener != null) {
            mBackPressedListener.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LauncherApplication.IN_SETUP = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        LauncherApplication.IN_SETUP = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        LauncherApplication.IN_SETUP = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LauncherApplication.IN_SETUP = false;
        // Cleared whenever the activity is destroyed, whether or not the user went through every
        // setup step.
        Prefs.setBoolean("IS_FIRST_LAUNCH", false);
    }

    public void setOnBackPressedListener(SetupBackPressedListener backPressedListener) {
        mBackPressedListener = backPressedListener;
    }

    public void removeOnBackPressedListener(SetupBackPressedListener backPressedListener) {
        // Clears the listener only when the caller is the one currently set, so a fragment leaving
        // after another has registered does not remove the newer listener.
        if (mBackPressedListener == backPressedListener) {
            mBackPressedListener = null;
        }
    }
}
