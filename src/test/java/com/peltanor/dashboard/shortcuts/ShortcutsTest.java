/*
 * Drives the two shortcut-creating activities as a home screen would, with an
 * ACTION_CREATE_SHORTCUT intent, and reads the result each one sets. AutoNavigate shows a dialog
 * whose destination field suggests places from the stored destination history. Its OK button
 * returns a launcher intent carrying the destination, and its cancel button returns
 * RESULT_CANCELED. AddMoreWidgetsShortcutActivity sets its result on start, with no dialog.
 */
package com.peltanor.dashboard.shortcuts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.peltanor.dashboard.AppTestCase;
import com.peltanor.dashboard.R;
import com.peltanor.dashboard.launcher.Launcher;
import com.peltanor.dashboard.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShortcutsTest extends AppTestCase {
    /**
     * One intent is shared by every test, and no test changes it.
     */
    private static final Intent CREATE = new Intent(Intent.ACTION_CREATE_SHORTCUT);

    @Test
    public void autoNavigateSuggestsFromHistoryAndReturnsANavigateShortcut() {
        Prefs.updateDestinationHistory("1 Market St", null);
        Prefs.updateDestinationHistory("9 Ocean Ave", null);
        Activity activity = Robolectric.buildActivity(AutoNavigate.class, CREATE).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AutoCompleteTextView destination = dialog.findViewById(R.id.destination_entry);
        // Only one of the two stored places matches MARK, so the filtering ignores case.
        destination.setText("MARK");
        idle();
        assertEquals(1, destination.getAdapter().getCount());
        assertEquals("1 Market St", destination.getAdapter().getItem(0).toString());

        ((EditText) dialog.findViewById(R.id.name)).setText("Office");
        ((RadioButton) dialog.findViewById(R.id.optionNavToDest)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Office", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Launcher.class.getName(), shortcut.getComponent().getClassName());
        // No suggestion was chosen, so the shortcut carries the typed text MARK rather than 1
        // Market St.
        assertEquals("MARK", shortcut.getStringExtra("NAVIGATION_LOCATION"));
        // With the navigate-to-destination option unchecked, ACTION_NAVIGATE is true and AUTO_NAV
        // is false.
        assertTrue(shortcut.getBooleanExtra("ACTION_NAVIGATE", false));
        assertFalse(shortcut.getBooleanExtra("AUTO_NAV", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelCreatesNoShortcut() {
        Activity activity = Robolectric.buildActivity(AutoNavigate.class, CREATE).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addMoreReturnsAnAddWidgetShortcut() {
        Activity activity = Robolectric.buildActivity(AddMoreWidgetsShortcutActivity.class, CREATE).setup().get();
        // The result is already set once setup() returns, with no dialog or click.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Add More", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon is named in the form package:type/entry.
        assertEquals("com.peltanor.dashboard:drawable/shortcut_add_more", icon.resourceName);
        assertTrue(((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getBooleanExtra("ACTION_ADD_WIDGET", false));
    }
}
