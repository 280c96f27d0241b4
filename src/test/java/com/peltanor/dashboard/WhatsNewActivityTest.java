/*
 * Opens the release-notes activity and checks its header, the start of the notes, the checkbox
 * that writes alwaysShowReleaseNotes, and that continue finishes the activity.
 */
package com.peltanor.dashboard;

import android.widget.CheckBox;
import android.widget.TextView;

import com.peltanor.dashboard.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WhatsNewActivityTest extends AppTestCase {
    @Test
    public void showsTheNotesKeepsTheBoxAndContinueCloses() {
        WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        assertEquals("What's New In v1.0", ((TextView) activity.findViewById(R.id.text_header_title)).getText().toString());
        String notes = ((TextView) activity.findViewById(R.id.whats_new)).getText().toString();
        assertTrue(notes.startsWith("Dashboard 1.0\nA dashboard"));
        CheckBox box = activity.findViewById(R.id.dontShowReleaseNotes);
        // The box starts checked; one tap unchecks it and stores false, which the default-true
        // read below can only return if it was written.
        assertTrue(box.isChecked());
        box.performClick();
        assertFalse(Prefs.getDefaultPrefs().getBoolean("alwaysShowReleaseNotes", true));
        activity.findViewById(R.id.btn_continue).performClick();
        assertTrue(activity.isFinishing());
    }
}
