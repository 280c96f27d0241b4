/*
 * Texts the user's current ETA to a chosen contact. onCreate either lists previously used contacts
 * under a picker entry or goes straight to the system contact picker; both paths set the name and
 * number and end in initiateSmsSequence. That method asks for SEND_SMS when needed and is
 * re-entered from the permission callback. It then checks the number, saves it and the contact
 * history in Prefs, sends the message and finishes. ContactListAdapter calls setContactInfo,
 * initiateSmsSequence and deleteContact, and reads mContactHistory directly.
 */
package com.peltanor.dashboard.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.Toast;

import com.peltanor.dashboard.R;
import com.peltanor.dashboard.util.Log;
import com.peltanor.dashboard.util.Prefs;
import com.peltanor.dashboard.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactChooserActivity extends Activity {
    private static final String TAG = "ContactChooserActivity";
    private String mName;
    private String mNumber;
    private final int SMS_PERMISSION_REQUEST = 5311;
    private ContactListAdapter mContactHistoryAdapter;
    /**
     * Shared with ContactListAdapter, which indexes this same list by row position. onCreate
     * replaces it with the parsed history when one is saved.
     */
    public List<AutoDashContact> mContactHistory = new ArrayList<>();
    public static final int DUMMY_SELECT_POSITION = 0;
    /**
     * True when the saved history was shown. initiateSmsSequence then drops index 0, where
     * onCreate puts the picker entry, before saving.
     */
    private boolean showedHistory;

    /**
     * Protected because ContactListAdapter starts the picker with this same code, so that result
     * also arrives in onActivityResult.
     */
    protected int SELECT_CONTACT_REQUEST = 5211;

    @Override
    public void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
        setContentView(R.layout.dialog_contact_select);

        // Make it so the user can't touch outside of the activity to dismiss
        setFinishOnTouchOutside(false);
        String currentDest = Prefs.getString("KEY_CURRENT_DEST");
        // Without a destination the toast is shown and the chooser closes.
        if (currentDest == null) {
            Toast.makeText(this, "Set destination first!", Toast.LENGTH_LONG).show();
            finish();
        } else {
            String contactHistory = Prefs.getString("CONTACT_SELECT_HISTORY");
            if (contactHistory != null) {
                mContactHistory = Utils.getGson().fromJson(contactHistory, new TypeToken<Collection<AutoDashContact>>() {
                }.getType());
                Log.i(TAG, contactHistory);
                showedHistory = true;
                // The saved JSON can already contain the picker entry, because deleteContact saves
                // the whole list including it. The text check stops a second one being inserted.
                if (!contactHistory.contains("Select From Contacts...")) {
                    mContactHistory.add(DUMMY_SELECT_POSITION, new AutoDashContact("Select From Contacts...", null));
                }
                setupListOfContacts();
            } else {
                // Show the contact picker
                Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                pickContactIntent.setType("vnd.android.cursor.dir/phone_v2"); // Show user only contacts w/ phone numbers
                startActivityForResult(pickContactIntent, SELECT_CONTACT_REQUEST);
            }
        }
    }

    private void setupListOfContacts() {
        mContactHistoryAdapter = new ContactListAdapter(this, mContactHistory);
        RecyclerView rvContacts = findViewById(R.id.dest_lv);
        rvContacts.setLayoutManager(new LinearLayoutManager(this));
        rvContacts.setAdapter(mContactHistoryAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_CONTACT_REQUEST) {
            // Received by a Contact picker
            if (resultCode == RESULT_OK) {
                try {
                    // If this throws, mName and mNumber keep whatever they held before (null on a
                    // fresh activity), and the call below then reports an invalid number and
                    // closes.
                    Pair<String, String> nameNumber = Utils.getPhoneNumberAndNameFromUri(this, data.getData());
                    mName = nameNumber.first;
                    mNumber = nameNumber.second;
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Couldn't send an SMS!", Toast.LENGTH_LONG).show();
                }
                initiateSmsSequence();
            } else {
                // A cancelled picker closes the chooser with nothing sent.
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SMS_PERMISSION_REQUEST: {
                // A denied or empty result closes the chooser.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initiateSmsSequence();
                } else {
                    finish();
                }
                break;
            }
        }
    }

    public void initiateSmsSequence() {
        Log.i(TAG, "Got contact: " + mName + ", with phone number: " + mNumber);
        // From Android M on, the permission must be granted at run time. The request returns
        // through onRequestPermissionsResult, which calls this method again with the same mName
        // and mNumber.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, SMS_PERMISSION_REQUEST);
        } else {
            // Verify that the phone number is legitimate
            if (mNumber != null && TextUtils.isGraphic(mNumber) && mNumber.length() >= 10) {
                // Only a valid number clears the last-sent time. An invalid one is reported, and
                // the chooser closes without storing or texting it.
                Prefs.remove("KEY_LAST_SMS_SENT");
            } else {
                // Reached for a null or blank number or one under ten characters. For example,
                // "555-1234" has 8 characters and fails, while "+15551234567" has 12 and passes;
                // the check counts characters, not digits.
                Toast.makeText(this, "Not a valid phone number!", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Not a valid phone number: " + mNumber);
                finish();
                return;
            }
            // Saved before sending, and the send below reads the number back from this key.
            Prefs.setString("KEY_ETA_CONTACT_NUMBER", mNumber);

            // Store the contact in a list of all contacts that have been tapped.
            if (showedHistory) {
                // Index 0 is where onCreate inserts the picker entry, so it is removed before the
                // list is compared and saved.
                mContactHistory.remove(0);
            }
            boolean alreadyInList = false;
            // Names are compared ignoring case and numbers are not compared. Picking "ALEX" when
            // "Alex" is stored adds nothing and leaves the saved history untouched, though the new
            // number is still texted.
            for (AutoDashContact c : mContactHistory) {
                if (c.name.equalsIgnoreCase(mName)) {
                    alreadyInList = true;
                }
            }
            if (!alreadyInList) {
                mContactHistory.add(new AutoDashContact(mName, mNumber));
                // Written only when a new contact was added, so a repeat pick does not rewrite the
                // stored history.
                Prefs.setString("CONTACT_SELECT_HISTORY", Utils.getGson().toJson(mContactHistory));
            }

            // Get destination data
            String destinationAddress = Prefs.getString("KEY_CURRENT_DEST");
            String etaMinutes = Prefs.getString("KEY_ETA_STRING");

            // Both values come straight from Prefs; a missing ETA string appears as "null" in the
            // text through string concatenation.
            String message = "My ETA to " + destinationAddress + " is currently " + etaMinutes;

            Boolean success = Utils.sendSMS(Prefs.getString("KEY_ETA_CONTACT_NUMBER"), message);
            if (success) {
                // Stored only on success, so after a failed send the key removed earlier stays
                // absent.
                Prefs.setLong("KEY_LAST_SMS_SENT", System.currentTimeMillis());
                Toast.makeText(this, "Sent SMS!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Failed to send SMS!", Toast.LENGTH_LONG).show();
            }
            // The activity closes after any send attempt, successful or not.
            finish();
        }
    }

    /**
     * Called by the adapter for a history row before it calls initiateSmsSequence.
     */
    protected void setContactInfo(AutoDashContact contact) {
        mName = contact.name;
        mNumber = contact.number;
    }

    protected void deleteContact(int contactPosition) {
        // The position counts the picker entry, matching the adapter's rows. The stored list is
        // rewritten at once and the adapter refreshed so rows and positions line up again.
        mContactHistory.remove(contactPosition);
        Prefs.setString("CONTACT_SELECT_HISTORY", Utils.getGson().toJson(mContactHistory));
        mContactHistoryAdapter.notifyDataSetChanged();
    }
}
