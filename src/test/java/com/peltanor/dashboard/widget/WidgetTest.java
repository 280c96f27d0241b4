package com.peltanor.dashboard.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.peltanor.android.sdk.Automatic;
import com.peltanor.dashboard.AppTestCase;
import com.peltanor.dashboard.DashboardLauncherService;
import com.peltanor.dashboard.R;
import com.peltanor.dashboard.TripLocation;
import com.peltanor.dashboard.util.Prefs;
import com.peltanor.net.events.Location;
import com.peltanor.net.responses.Trip;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTestCase {
    /** The contacts provider's phone rows: one contact. */
    public static class Contacts extends TestProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query answers the same single row whatever the URI or selection, so a picked
            // URI such as Phone.CONTENT_URI/1 resolves to Ann. The values fill the projection in
            // order, so the caller's first column gets the number and its second the name; a
            // projection of any other width makes MatrixCursor.addRow throw
            // IllegalArgumentException.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"5557654321", "Ann"});
            return cursor;
        }
    }

    /**
     * Formats the last SMS as "number: text"; it throws NullPointerException when nothing was
     * sent, which is why invalidNumberIsReported checks the params for null instead of calling
     * this.
     */
    private String lastText() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress() + ": "
                + shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }

    @Test
    public void widgetShowsTheDestinationAndItsButtonsOpenTheChoosers() {
        // Set before the widget is created, since createWidget builds the widget's view right away
        // and the text asserted below must already be stored.
        Prefs.setString(Prefs.KEY_CURRENT_DEST, "12 Main St");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.destination_widget_layout);
        View widget = widgets.getViewFor(id);
        TextView destination = widget.findViewById(R.id.previous_dests);
        assertEquals("12 Main St", destination.getText().toString());

        destination.performClick();
        // getNextStartedActivity takes intents off the queue in order, so each click is checked
        // against the intent it started.
        assertEquals(DestinationChooserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.text_eta).performClick();
        assertEquals(ContactChooserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void destinationChooserListsRecentTripsTapSetsAndLongPressNavigates() throws Exception {
        startDirectionsServer();
        createService(true);
        Automatic.get().sendLocation(37.0, -122.0);
        Trip trip = new Trip();
        trip.end_address = new Trip.Address();
        trip.end_address.display_name = "37.01,-122.0";
        trip.end_location = new Location(37.01, -122.0);
        // mLastTrips is static, so this trip is what the chooser built next lists at position 0.
        DashboardLauncherService.mLastTrips.add(new TripLocation(trip));
        Activity chooser = Robolectric.buildActivity(DestinationChooserActivity.class).setup().get();
        ListView list = chooser.findViewById(R.id.dest_lv);
        assertEquals("37.01,-122.0", list.getAdapter().getItem(0).toString());

        // A long press starts Google Maps navigation to the item and also has an ETA computed,
        // which the waitFor then awaits.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("google.navigation:q=37.01,-122.0", shadowOf(app).getNextStartedActivity().getDataString());
        waitFor(() -> Prefs.getString(Prefs.ETA_STRING) != null);
        // Both keys are cleared so that the item click below must set the destination and compute
        // a fresh ETA for the next checks to pass.
        Prefs.remove(Prefs.KEY_CURRENT_DEST);
        Prefs.remove(Prefs.ETA_STRING);
        shadowOf(list).performItemClick(0);
        assertEquals(37.01, Prefs.getDouble(Prefs.DEST_LAT), 0);
        assertTrue(chooser.isFinishing());
        waitFor(() -> Prefs.getString(Prefs.ETA_STRING) != null);

        // The picked destination survives the drive start, and the widget's Text ETA sends its ETA.
        Automatic.get().sendIgnition(true);
        shadowOf(app).grantPermissions("android.permission.SEND_SMS");
        Prefs.setString(Prefs.CONTACT_SELECT_HISTORY, "[{\"name\":\"Ann\",\"number\":\"5557654321\"}]");
        // Position 1 is Ann, since position 0 of the contact list holds the "Select From
        // Contacts..." entry.
        RecyclerView contacts = Robolectric.buildActivity(ContactChooserActivity.class).setup().get().findViewById(R.id.dest_lv);
        ((ContactListAdapter.ContactViewHolder) contacts.findViewHolderForAdapterPosition(1)).contactName.performClick();
        assertEquals("5557654321: My ETA to 37.01,-122.0 is currently 1 min", lastText());
    }

    @Test
    public void contactChooserPicksAContactAndTextsTheEta() {
        // Registers the one-row Contacts provider under the contacts authority, so the picker
        // result below is resolved against it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions("android.permission.SEND_SMS");
        // KEY_CURRENT_DEST is not set yet, so the chooser refuses with a toast and finishes at
        // once.
        Activity first = Robolectric.buildActivity(ContactChooserActivity.class).setup().get();
        assertEquals("Set destination first!", ShadowToast.getTextOfLatestToast());
        assertTrue(first.isFinishing());

        Prefs.setString(Prefs.KEY_CURRENT_DEST, "12 Main St");
        Prefs.setString(Prefs.ETA_STRING, "9 mins");
        ContactChooserActivity chooser = Robolectric.buildActivity(ContactChooserActivity.class).setup().get();
        // The chooser has launched the contact picker for a result; receiveResult plays the pick
        // back as if phone row 1 were chosen.
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        // The message joins KEY_CURRENT_DEST and ETA_STRING as set above, and the number is also
        // remembered in ETA_CONTACT_NUMBER.
        assertEquals("5557654321: My ETA to 12 Main St is currently 9 mins", lastText());
        assertEquals("5557654321", Prefs.getString(Prefs.ETA_CONTACT_NUMBER));
        assertEquals("Sent SMS!", ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isFinishing());
    }

    /**
     * Seeds a destination, the SMS permission and a JSON history of {name, number} entries, then
     * builds the contact chooser and returns its list, whose Context is the chooser activity.
     */
    private RecyclerView chooserWithHistory(String history) {
        shadowOf(app).grantPermissions("android.permission.SEND_SMS");
        Prefs.setString(Prefs.KEY_CURRENT_DEST, "12 Main St");
        Prefs.setString(Prefs.CONTACT_SELECT_HISTORY, history);
        return Robolectric.buildActivity(ContactChooserActivity.class).setup().get().findViewById(R.id.dest_lv);
    }

    @Test
    public void contactHistoryKeepsThePickerEntryDropsDuplicatesAndDeletes() {
        RecyclerView list = chooserWithHistory("[{\"name\":\"Ann\",\"number\":\"5557654321\"},{\"name\":\"Bob\",\"number\":\"123\"}]");
        ContactChooserActivity chooser = (ContactChooserActivity) list.getContext();
        // Two history entries plus the picker entry at position 0 give 3 items, so Ann sits at 1
        // and Bob at 2.
        assertEquals(3, list.getAdapter().getItemCount());
        ContactListAdapter.ContactViewHolder picker = (ContactListAdapter.ContactViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Select From Contacts...", picker.contactName.getText().toString());
        assertEquals(View.GONE, picker.deleteButton.getVisibility());

        ((ContactListAdapter.ContactViewHolder) list.findViewHolderForAdapterPosition(2)).deleteButton.performClick();
        // The deletion is only looked for in Prefs after idle(), so queued work has run before the
        // read.
        idle();
        assertFalse(Prefs.getString(Prefs.CONTACT_SELECT_HISTORY).contains("Bob"));

        picker.contactName.performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(chooser).getNextStartedActivityForResult().intent.getAction());

        ((ContactListAdapter.ContactViewHolder) list.findViewHolderForAdapterPosition(1)).contactName.performClick();
        assertTrue(lastText().startsWith("5557654321: My ETA to 12 Main St"));
        // Ann was already in the history; sending to her again must leave one Ann entry, so the
        // first and last index of "Ann" agree.
        String history = Prefs.getString(Prefs.CONTACT_SELECT_HISTORY);
        assertEquals(history.indexOf("Ann"), history.lastIndexOf("Ann"));
    }

    @Test
    public void invalidNumberIsReported() {
        RecyclerView list = chooserWithHistory("[{\"name\":\"Bob\",\"number\":\"123\"}]");
        ((ContactListAdapter.ContactViewHolder) list.findViewHolderForAdapterPosition(1)).contactName.performClick();
        // "123" is rejected as a phone number: a toast is shown, nothing is sent or saved, and the
        // chooser still finishes.
        assertTrue(ShadowToast.showedToast("Not a valid phone number!"));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertNull(Prefs.getString(Prefs.ETA_CONTACT_NUMBER));
        assertTrue(((Activity) list.getContext()).isFinishing());
    }

    @Test
    public void widgetOptionsShowTheSettingsAndDoneReturnsTheWidgetId() {
        // Written before the config activity reads it, so showChatHead starts unchecked below.
        Prefs.getDefaultPrefs().edit().putBoolean("showChatHead", false).apply();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Binds widget id 7 to WidgetProvider so the id handed to the config activity names a real
        // widget and getViewFor(7) works later.
        widgets.bindAppWidgetId(7, new ComponentName(app, WidgetProvider.class));
        Robolectric.buildActivity(ConfigLauncher.class).setup();
        Intent configure = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetConfigActivity.class.getName(), configure.getComponent().getClassName());
        // The intent from ConfigLauncher carries no EXTRA_APPWIDGET_ID yet; Done still ends with
        // RESULT_OK.
        WidgetConfigActivity unbound = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get();
        unbound.findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(unbound).getResultCode());
        assertTrue(unbound.isFinishing());

        // putExtra changes configure itself and returns it, so this second activity gets the same
        // intent plus id 7.
        ActivityController<WidgetConfigActivity> controller = Robolectric.buildActivity(WidgetConfigActivity.class,
                configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup();
        WidgetConfigActivity config = controller.get();
        // The check boxes are found by tags equal to their preference keys.
        CheckBox autoLaunch = config.getWindow().getDecorView().findViewWithTag("autoLaunch");
        CheckBox showChatHead = config.getWindow().getDecorView().findViewWithTag("showChatHead");
        // autoLaunch was never written in this test yet shows checked, while showChatHead reflects
        // the false stored above.
        assertTrue(autoLaunch.isChecked());
        assertFalse(showChatHead.isChecked());
        autoLaunch.performClick();

        config.findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The result intent hands back id 7, which a widget configuration activity returns with
        // RESULT_OK so that the launcher keeps the widget.
        assertEquals(7, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(config.isFinishing());
        widgets.getViewFor(7).findViewById(R.id.previous_dests).performClick();
        assertEquals(DestinationChooserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The unchecked autoLaunch is read from Prefs only after pause(), so the test holds as
        // long as the change is stored by then.
        controller.pause();
        assertFalse(Prefs.getDefaultPrefs().getBoolean("autoLaunch", true));
    }
}
