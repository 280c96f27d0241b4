/*
 * Shows a dialog that asks for a destination and builds a launcher shortcut that opens Launcher
 * with navigation extras for that destination. onCreate acts only on a create-shortcut request: it
 * reads the setup flags, builds and shows the dialog, then connects a Places geo-data client that
 * feeds destination suggestions to the autocomplete adapter. When Ok is pressed outside setup, the
 * shortcut goes back to the caller as the activity result. During setup it is instead added to the
 * default shortcut list and announced on the event bus. Cancel and dismissal finish without
 * returning a shortcut.
 */
package com.peltanor.dashboard.shortcuts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peltanor.dashboard.DefaultWidgets;
import com.peltanor.dashboard.R;
import com.peltanor.dashboard.adapters.DestinationAdapter;
import com.peltanor.dashboard.events.EventBus;
import com.peltanor.dashboard.events.Events;
import com.peltanor.dashboard.launcher.CellLayout;
import com.peltanor.dashboard.launcher.Launcher;
import com.peltanor.dashboard.launcher.ShortcutInfo;
import com.peltanor.dashboard.util.Log;
import com.peltanor.dashboard.util.Prefs;
import com.peltanor.dashboard.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;

/**
 * A simple activity that allows for creating an AutoNavigate shortcut.
 */
public class AutoNavigate extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "AutoNavigate";
    private AutoCompleteTextView mDestination;
    private DestinationAdapter mDestinationAdapter;
    private GoogleApiClient mGoogleApiClient;
    private String widgetType;
    /**
     * Set only by the presence of the FROM_SETUP extra; its value is never read.
     */
    private boolean isFromSetup = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Any other action only logs a warning and does not call finish.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            if (intent.hasExtra("FROM_SETUP")) {
                isFromSetup = true;
            }
            if (intent.hasExtra("WIDGET_TYPE")) {
                // In setup, "home" and "work" pick both the preset shortcut name and the row used
                // in setDefaultsIfInSetup.
                widgetType = intent.getStringExtra("WIDGET_TYPE");
            }
            // setupShortcut runs before the client is built, so the adapter receives a null
            // client; onConnected hands it the real one once the connection succeeds.
            setupShortcut();

            mGoogleApiClient = new GoogleApiClient
                    .Builder(this)
                    .addApi(Places.GEO_DATA_API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mGoogleApiClient.connect();
        } else {
            Log.w(TAG, "Warning: Should have created shortcut, but instead ended up past the intent filter!");
        }
    }

    private void setupShortcut() {
        // First prompt the user for a destination
        final View view = LayoutInflater.from(this).inflate(R.layout.add_autonav_shortcut, null);
        mDestination = (AutoCompleteTextView) view.findViewById(R.id.destination_entry);
        final RadioButton autoNav = (RadioButton) view.findViewById(R.id.optionNavToDest);

        // Prefs.getDouble returns -1.0 for a coordinate that was never stored, so the bounds are
        // centred on that value until a location has been saved.
        mDestinationAdapter = new DestinationAdapter(this, android.R.layout.simple_list_item_1, mGoogleApiClient, Utils.getBoundsFromLatLon(Prefs.getDouble(Prefs.LAST_LAT), Prefs.getDouble(Prefs.LAST_LON), Utils.ONE_HUNDRED_MILES), null);
        mDestination.setAdapter(mDestinationAdapter);
        // Suggestions start once three characters have been typed.
        mDestination.setThreshold(3);

        final TextView name = ((TextView) view.findViewById(R.id.name));
        // Outside setup, or with any other type, the name view keeps the text the layout gives it.
        if (isFromSetup && widgetType != null) {
            if (widgetType.equals("home")) {
                name.setText("Home");
            } else if (widgetType.equals("work")) {
                name.setText("Work");
            }
        }
        Utils.showKeyboard(mDestination);

        // Then, set up the dialog to use their entered value
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dialog.setTitle("Enter Destination")
                .setView(view)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Finally, call back!  The launcher will take it from here...
                        Intent i = new Intent(AutoNavigate.this, Launcher.class);
                        i.putExtra("ACTION_NAVIGATE", true);
                        // The raw typed text is passed, not a place id from the suggestions.
                        i.putExtra("NAVIGATION_LOCATION", mDestination.getText().toString());
                        // Whether the shortcut should start navigation at once comes from the
                        // radio button's state when Ok is pressed.
                        i.putExtra("AUTO_NAV", autoNav.isChecked());
                        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(AutoNavigate.this, R.drawable.shortcut_auto_navigate);

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
                        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name.getText().toString());
                        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
                                AutoNavigate.this, R.drawable.shortcut_auto_navigate);
                        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                        // In setup the result carries no data; the shortcut reaches the launcher
                        // only through the default shortcut list.
                        if (isFromSetup) {
                            setDefaultsIfInSetup(name.getText().toString(), i, icon);
                            setResult(RESULT_OK);
                        } else {
                            setResult(RESULT_OK, resultIntent);
                        }
                        finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        dialog.dismiss();
                        finish();

                    }
                })
                // Back or a touch outside ends the activity as Cancel does, with RESULT_CANCELED.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * The row is 1 for "home" and for any other type, and 2 for "work". Setup is expected to
     * supply a widget type here, because equals is called on it directly.
     */
    private void setDefaultsIfInSetup(String name, Intent i, Intent.ShortcutIconResource icon) {
        int row = 1;
        if (widgetType.equals("work")) {
            row += 1;
        }

        DefaultWidgets.get().getDefaultShortcuts().add(new ShortcutInfo(name, row, CellLayout.mCountY - 3, i, icon));
        // Posted after the list has been changed, so subscribers see the new entry.
        EventBus.get().post(new Events.OnSetupShortcutAdded());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client exists only when onCreate took the create-shortcut path.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected()");
        // Swaps the null client given at construction for the connected one, so autocomplete
        // queries can reach Places.
        mDestinationAdapter.setProvider(mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logs; the adapter keeps the client it already has.
        Log.d(TAG, "onConnectionSuspended()");

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // setProvider is never called on this path, so the adapter keeps the null client it was
        // built with.
        Log.d(TAG, "onConnectionFailed()");
    }
}
