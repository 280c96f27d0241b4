/*
 * Drives the settings screen through the launcher and checks the intents each preference starts,
 * the dialogs it shows and the values it writes to Prefs. Every test builds the launcher with the
 * first-launch flag already cleared, then opens the settings fragment with the settings button.
 * The preferences are worked through their click listeners rather than by taps. open() resets the
 * started-activity record, so each getNextStartedActivity call sees only what a later click
 * started. The logged-in test calls logIn() before open(), and that changes which preferences are
 * enabled and what the logout button reads.
 */
package com.peltanor.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.peltanor.android.sdk.Automatic;
import com.peltanor.dashboard.events.EventBus;
import com.peltanor.dashboard.launcher.Launcher;
import com.peltanor.dashboard.util.Prefs;
import com.peltanor.dashboard.welcome.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsFragmentTest extends AppTestCase {
    private Launcher launcher;
    private SettingsFragment settings;

    /**
     * Runs before every test, so open() always builds a launcher with IS_FIRST_LAUNCH already
     * false.
     */
    @Before
    public void openSettings() {
        Prefs.setBoolean(Prefs.IS_FIRST_LAUNCH, false);
    }

    /**
     * Both fields are set only here, so each test calls it before it touches settings or launcher.
     */
    private void open() {
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.findViewById(R.id.settings_button).performClick();
        idle();
        settings = (SettingsFragment) launcher.getFragmentManager().findFragmentById(R.id.settings_container);
        // Drops the activities started while the launcher came up, so the next started activity is
        // always one that a preference click caused.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Checkbox preferences are flipped before the listener runs, so the listener reads the new
     * checked state. A key with no preference, or a preference with no click listener, makes this
     * throw.
     */
    private void click(String key) {
        Preference preference = settings.findPreference(key);
        if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked(!((CheckBoxPreference) preference).isChecked());
        }
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    /**
     * Throws ClassCastException if the latest dialog is not an AppCompat AlertDialog.
     */
    private android.support.v7.app.AlertDialog supportDialog() {
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsShowTheVersionLoginAndTheLaunchOverridePicker() throws Exception {
        open();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.settings_container).getVisibility());
        assertEquals("AutoDash v1.0", settings.findPreference("appTitleThing").getTitle().toString());
        // While logged out, auto-reply is disabled; the second test shows it enabled after
        // logIn().
        assertFalse(settings.findPreference("autoReplySms").isEnabled());
        assertEquals("Login", settings.findPreference("logoutButton").getTitle().toString());
        // While logged out, the same button starts WelcomeActivity with LOGIN_ONLY instead of
        // asking to log out.
        click("logoutButton");
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.hasExtra("LOGIN_ONLY"));

        click("showChatHead");
        click("showChatHead");
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        shadowOf(launcher).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertFalse(((CheckBoxPreference) settings.findPreference("showChatHead")).isChecked());
        // The read defaults to true, so false here proves that a false value was stored.
        assertFalse(Prefs.getDefaultPrefs().getBoolean("showChatHead", true));
        assertEquals("Floating icon disabled!", ShadowToast.getTextOfLatestToast());
        click("emailSupport");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        click("showWelcomeTiles");
        assertFalse(shadowOf(app).getNextStartedActivity().hasExtra("LOGIN_ONLY"));
        click("viewLicenses");
        assertEquals("Open Source Licenses", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click("showReleaseNotes");
        assertEquals(WhatsNewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The box is checked directly rather than through click(), which would flip it, so the
        // listener runs with the box on.
        Preference override = settings.findPreference("overrideLaunchActivity");
        ((CheckBoxPreference) override).setChecked(true);
        override.getOnPreferenceClickListener().onPreferenceClick(override);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        // Polls until a newer dialog replaces the spinner as the latest one; by then the spinner
        // must be closed and the preference enabled again.
        waitFor(() -> ShadowDialog.getLatestDialog() != spinner);
        assertFalse(spinner.isShowing());
        assertTrue(override.isEnabled());
        GridView grid = supportDialog().findViewById(R.id.gridview);
        int position = 0;
        // Searches the adapter for this app's own package; if it is absent, getItem runs past the
        // end and the test fails there.
        while (!((SettingsFragment.AppInfo) grid.getAdapter().getItem(position)).packageName.equals(app.getPackageName())) {
            position++;
        }
        shadowOf(grid).performItemClick(position);
        assertEquals(app.getPackageName(), Prefs.getString("overrideLaunchActivity_package"));
        assertTrue(Prefs.getDefaultPrefs().getBoolean("overrideLaunchActivity", false));
        // click() flips the box off, and turning the override off clears the stored package.
        click("overrideLaunchActivity");
        assertEquals(null, Prefs.getString("overrideLaunchActivity_package"));

        launcher.onBackPressed();
        idle();
        assertEquals(View.GONE, launcher.findViewById(R.id.settings_container).getVisibility());
        // The bus throws when asked to unregister an object it does not hold, so the throw proves
        // that closing settings removed the fragment.
        assertThrows(IllegalArgumentException.class, () -> EventBus.get().unregister(settings));
    }

    @Test
    public void loggedInSettingsSetTheAutoReplyMessageAndLogOut() {
        logIn();
        open();
        assertTrue(settings.findPreference("autoReplySms").isEnabled());
        // Two clicks flip the box off and on again; the message dialog below is the latest one
        // shown after them.
        click("autoReplySms");
        click("autoReplySms");
        ((EditText) supportDialog().findViewById(R.id.message)).setText("On the road");
        supportDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("On the road", Prefs.getString("sms_message"));

        assertEquals("Logout", settings.findPreference("logoutButton").getTitle().toString());
        click("logoutButton");
        // While logged in, the button first asks for confirmation; the positive button logs out
        // and renames the button back to Login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(Automatic.get().isLoggedIn());
        assertEquals("Login", settings.findPreference("logoutButton").getTitle().toString());
    }
}
