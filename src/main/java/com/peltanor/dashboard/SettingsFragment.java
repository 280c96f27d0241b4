/*
 * Shows the launcher's settings screen and wires its preferences: the floating-icon overlay
 * permission, release notes, support email, welcome tiles, licenses, the login button, an SMS
 * auto-reply message and a chosen app package stored under overrideLaunchActivity_package.
 * Choosing that app runs in three steps. The checkbox click shows a spinner and starts a thread
 * that calls loadApps. loadApps fills mApps through getUserInstalledApps and posts AppsLoaded on
 * the main thread, where onLoadingAppsFinished opens the picker grid through showDialog. The app
 * picker and the SMS dialog share the dialog field, and each one's dismiss listener unchecks its
 * box when Prefs holds no value; onResume refreshes the login-dependent buttons and the
 * release-notes box.
 */
package com.peltanor.dashboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltanor.android.sdk.Automatic;
import com.peltanor.dashboard.events.EventBus;
import com.peltanor.dashboard.events.Events;
import com.peltanor.dashboard.launcher.Launcher;
import com.peltanor.dashboard.launcher.LauncherApplication;
import com.peltanor.dashboard.util.Log;
import com.peltanor.dashboard.util.Prefs;
import com.peltanor.dashboard.util.Utils;
import com.peltanor.dashboard.welcome.WelcomeActivity;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PreferenceFragment {
    private static final String TAG = "SettingsFragment";
    private static final int CATEGORY_ID = 10;

    /**
     * Checkbox preferences are looked up by key in onCreate. Their checked state is also set in
     * code, after dialogs close and after the overlay permission result.
     */
    CheckBoxPreference alwaysShowReleaseNotes, overrideLauncherButton,
            sendSMSButton, showChatHead;
    Preference appTitleThing, emailSupport, viewLicenses, showReleaseNotes,
            showWelcomeTiles;
    /**
     * Captured once in onCreate, so the worker thread's loadApps and the event callback can reach
     * the UI thread without calling getActivity again.
     */
    Activity activity;
    /**
     * Shown from the override checkbox click until loadApps hands its result back to the main
     * thread.
     */
    ProgressDialog loadingAppsList;
    /**
     * Default shared preferences, the store a PreferenceFragment's preferences persist to unless
     * told otherwise. The two dialogs write checkbox keys here so the stored booleans match the
     * boxes.
     */
    SharedPreferences sharedPrefs;

    private List<PackageInfo> mAppsOld = new ArrayList<PackageInfo>();
    /**
     * Launchable apps for the picker; empty means not loaded yet. It is written on the worker
     * thread, then read on the main thread by AppsAdapter and by the grid's item click, which both
     * index it by position.
     */
    private List<AppInfo> mApps = new ArrayList<SettingsFragment.AppInfo>();
    /**
     * Holds whichever of the app picker or the SMS dialog was built last; the picker's item click
     * dismisses through this field.
     */
    AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.launcher_preferences);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

        activity = getActivity();

        // Back can cancel the spinner but a touch outside cannot. Cancelling only hides it: the
        // worker thread keeps running, and the picker still opens when AppsLoaded is posted.
        loadingAppsList = new ProgressDialog(getActivity());
        loadingAppsList.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingAppsList.setMessage("Loading...");
        loadingAppsList.setIndeterminate(true);
        loadingAppsList.setCanceledOnTouchOutside(false);
        loadingAppsList.setCancelable(true);

        showChatHead = (CheckBoxPreference) findPreference("showChatHead");
        showChatHead.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The click listener runs after the box toggles, so isChecked is the new state.
                // Only when the box is being turned on, on Android 6.0 or later without the
                // overlay grant, is the user sent to the system overlay screen for this package.
                if (showChatHead.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.canDrawOverlays(getActivity())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getActivity().getPackageName()));
                    startActivityForResult(intent, Launcher.OVERLAY_PERMISSION_REQ_CODE);
                }
                return false;
            }
        });

        // Needed so onLoadingAppsFinished receives the AppsLoaded event that loadApps posts;
        // unregistered in onDestroy.
        EventBus.get().register(this);

        appTitleThing = findPreference("appTitleThing");
        alwaysShowReleaseNotes = (CheckBoxPreference) findPreference("alwaysShowReleaseNotes");
        showReleaseNotes = findPreference("showReleaseNotes");
        showReleaseNotes.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), WhatsNewActivity.class));
                return false;
            }
        });
        // The header preference shows the installed version name after the app's name.
        appTitleThing.setTitle("AutoDash " + Utils.getAppVersionName());

        // Its enabled state and click handling are set by the login-state methods on each
        // onResume.
        sendSMSButton = (CheckBoxPreference) findPreference("autoReplySms");

        showWelcomeTiles = findPreference("showWelcomeTiles");

        emailSupport = findPreference("emailSupport");
        emailSupport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
                email.putExtra(Intent.EXTRA_SUBJECT, "Issue with AutoDash " + Utils.getAppVersionName());
                email.putExtra(Intent.EXTRA_TEXT, "Hi!  I'm having an issue with AutoDash.");

                // limits the chooser to email clients
                email.setType("message/rfc822");

                startActivity(Intent.createChooser(email, "Choose an email app:"));
                return false;
            }
        });
        showWelcomeTiles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().startActivity(new Intent(getActivity(), WelcomeActivity.class));
                return false;
            }
        });

        // Checking starts the app scan and then the picker; unchecking drops the stored package.
        overrideLauncherButton = (CheckBoxPreference) findPreference("overrideLaunchActivity");
        overrideLauncherButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.i(TAG, "isChecked() = " + overrideLauncherButton.isChecked());
                if (overrideLauncherButton.isChecked()) {
                    // The apps load on a background thread behind the spinner. loadApps hands the
                    // list back on the main thread, where the spinner closes and the button, kept
                    // disabled for the duration, is enabled again.
                    overrideLauncherButton.setEnabled(false);
                    showLoadingSpinner();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadApps();
                        }
                    }).start();
                } else {
                    // With the package gone, the picker's dismiss listener unchecks the box again
                    // if the user later closes the picker without choosing.
                    Prefs.remove("overrideLaunchActivity_package");
                }

                return false;
            }
        });

        viewLicenses = findPreference("viewLicenses");
        viewLicenses.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Builds the licenses dialog in code: a padded text view inside a scroll view, so
                // the whole notice can be scrolled.
                ScrollView scrollView = new ScrollView(getActivity());
                TextView textView = new TextView(getActivity());
                int padding = Utils.getDp(15);
                textView.setPadding(padding, padding, padding, padding);
                textView.setText("Some material Copyright 2014, The Android Open Source Project\n"
                        + "\n"
                        + "Licensed under the Apache License, Version 2.0 (the \"License\");\n"
                        + "you may not use this file except in compliance with the License.\n"
                        + "You may obtain a copy of the License at\n"
                        + "\n"
                        + "     http://www.apache.org/licenses/LICENSE-2.0\n"
                        + "\n"
                        + "Unless required by applicable law or agreed to in writing, software\n"
                        + "distributed under the License is distributed on an \"AS IS\" BASIS,\n"
                        + "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n"
                        + "See the License for the specific language governing permissions and\n"
                        + "limitations under the License."
                        );
                scrollView.addView(textView);
                new android.app.AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Open Source Licenses")
                    .setView(scrollView)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
                // True marks the click as handled, so the preference does no further default
                // processing.
                return true;
            }
        });
    }

    /**
     * The overlay permission's answer: the floating-icon box, and so showChatHead, follows the grant.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code ties this result to the chat-head click's overlay request. The version
        // check matches that click, since canDrawOverlays exists only from Android 6.0.
        if (requestCode == Launcher.OVERLAY_PERMISSION_REQ_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showChatHead.setChecked(Settings.canDrawOverlays(activity));
            // The toast reports the state just read back from the system, not what the user
            // tapped.
            Toast.makeText(activity, showChatHead.isChecked() ? "Floating icon enabled!" : "Floating icon disabled!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The event bus calls this on the posting thread, which is the main thread inside loadApps, so
     * runOnUiThread runs the body at once. With no captured activity it can only show an error
     * toast through the application context.
     */
    @Subscribe
    public void onLoadingAppsFinished(Events.AppsLoaded event) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached while the apps loaded, and showDialog
                    // needs a live activity to inflate the grid and build the dialog.
                    if (isAdded()) {
                        showDialog();
                    }
                }
            });
        } else {
            Toast.makeText(LauncherApplication.context(), "Error loading apps!", Toast.LENGTH_SHORT).show();
        }
    }

    private void showLoadingSpinner() {
        loadingAppsList.show();
    }

    /**
     * Tolerates a spinner that was never created.
     */
    private void hideLoadingSpinner() {
        if (loadingAppsList != null)
            loadingAppsList.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.get().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each return to the screen, such as after the login flow started from the Login
        // button, so the buttons follow the current login state.
        if (Automatic.get().isLoggedIn())
            setLoggedInState();
        else
            setLoggedOutState();
        // Re-read because WhatsNewFragment writes the same key from its own checkbox. Both places
        // default to true, so an unset key shows as checked in each.
        alwaysShowReleaseNotes.setChecked(Prefs.getDefaultPrefs().getBoolean("alwaysShowReleaseNotes", true));
    }

    /**
     * Without a login the SMS auto-reply box is disabled with an explanatory summary. The shared
     * button becomes Login, which opens WelcomeActivity with LOGIN_ONLY set.
     */
    private void setLoggedOutState() {
        Preference logoutButton = findPreference("logoutButton");
        sendSMSButton.setSummary("(Disabled when not logged in to Automatic)");
        sendSMSButton.setEnabled(false);
        logoutButton.setTitle("Login");
        // Each call replaces the listener, so only the current state's handler stays attached.
        logoutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), WelcomeActivity.class);
                i.putExtra("LOGIN_ONLY", true);
                startActivity(i);
                return true;
            }
        });
    }

    /**
     * With a login the button becomes Logout behind a confirm dialog. The SMS box is enabled, with
     * a click handler that collects or clears the reply message.
     */
    private void setLoggedInState() {
        Preference logoutButton = findPreference("logoutButton");

        logoutButton.setTitle("Logout");
        logoutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new android.app.AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Are you sure?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Automatic.get().logout();

                            // Switches the buttons at once instead of waiting for the next
                            // onResume.
                            setLoggedOutState();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
                return true;
            }
        });

        sendSMSButton.setEnabled(true);
        sendSMSButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // isChecked is the toggled state here: turning the box on asks for the message,
                // and turning it off removes the stored one.
                if (sendSMSButton.isChecked()) {
                    showSMSEntryDialog();
                } else {
                    Prefs.remove("sms_message");
                }
                return false;
            }
        });
    }

    /**
     * Runs on the worker thread started by the override checkbox. The spinner, button and event
     * post go through runOnUiThread, because Android views must be touched on the main thread.
     */
    private void loadApps() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Checking the box a second time reuses the list from the first scan.
        if (mApps.size() == 0) {
            mApps = getUserInstalledApps(getActivity());
        }

        Log.d(TAG, "Found " + mApps.size() + " apps.");

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoadingSpinner();
                    overrideLauncherButton.setEnabled(true);
                    // Posting AppsLoaded is what opens the picker, through onLoadingAppsFinished.
                    EventBus.get().post(new Events.AppsLoaded());
                }
            });
        }
    }

    /**
     * Builds the app picker as a grid over mApps in an AlertDialog. A tap stores the package and
     * checks the box, and closing with no package stored unchecks it. It only logs when the
     * fragment has no activity.
     */
    protected void showDialog() {
        Log.d(TAG, "Inside onCreateDialog()");

        Activity mActivity = getActivity();
        if (mActivity == null) {
            Log.e(TAG, "Error: getActivity() returned null");
        } else {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.categorydialog, (ViewGroup) mActivity.findViewById(R.id.layout_root));

            GridView gridview = (GridView) layout.findViewById(R.id.gridview);
            gridview.setAdapter(new AppsAdapter(mActivity));

            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View v, int position, long id) {
                    // position indexes mApps directly, because AppsAdapter shows the same list in
                    // the same order.
                    Prefs.setString("overrideLaunchActivity_package", mApps.get(position).packageName);
                    // Writing the boolean too keeps the stored value in step with the box that is
                    // checked on the next line.
                    sharedPrefs.edit().putBoolean("overrideLaunchActivity", true).apply();
                    overrideLauncherButton.setChecked(true);
                    // Dismissing runs the dismiss listener below; a package is now stored, so the
                    // box stays checked.
                    dialog.dismiss();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setView(layout);
            builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            dialog.setTitle("Select An App");
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Covers Done, back and outside taps alike. For example, check the box, then
                    // close the picker without a tap: the key was removed by the earlier uncheck,
                    // so it is null and the box clears.
                    if (Prefs.getString("overrideLaunchActivity_package") == null) {
                        overrideLauncherButton.setChecked(false);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Asks for the SMS auto-reply text. Done stores the text and checks the box, and any close
     * that leaves no stored message unchecks it.
     */
    public void showSMSEntryDialog() {
        Log.d(TAG, "Inside onCreateDialog()");

        Context mContext = this.getActivity();
        Activity mActivity = this.getActivity();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.prefs_enter_sms_message, (ViewGroup) this.getActivity().findViewById(R.id.layout_root));

        final EditText message = (EditText) layout.findViewById(R.id.message);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(layout);
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored as typed; an empty field saves an empty string, which still counts as a
                // message for the dismiss check below.
                Prefs.setString("sms_message", message.getText().toString());
                sharedPrefs.edit().putBoolean("autoReplySms", true).apply();
                sendSMSButton.setChecked(true);
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.setTitle("Auto-Reply Message");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Null only when no message was saved, or the one saved was removed by unchecking
                // the box.
                String msg = Prefs.getString("sms_message");
                if (msg == null) {
                    sendSMSButton.setChecked(false);
                }
            }
        });
        dialog.show();
    }

    /**
     * Has no list of its own: it reads the outer mApps at each call, so counts and positions
     * follow whatever that field holds.
     */
    public class AppsAdapter extends BaseAdapter {
        private Context mContext;
        LayoutInflater inflater;

        public AppsAdapter(Context c) {
            mContext = c;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A recycled cell reuses its cached holder; only new cells are inflated and have their
            // two views looked up.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dialog_item_app, null);

                holder = new ViewHolder();

                holder.title = (TextView) convertView.findViewById(R.id.textView);
                holder.icon = (ImageView) convertView.findViewById(R.id.imageView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(mApps.get(position).name);
            holder.icon.setImageDrawable(mApps.get(position).icon);

            return convertView;
        }

        class ViewHolder {
            TextView title;
            ImageView icon;
        }

        @Override
        public final int getCount() {
            return (mApps.size());
        }

        @Override
        public final Object getItem(int position) {
            return mApps.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The id is the position, since AppInfo carries no id of its own.
            return position;
        }
    }

    /**
     * Plain record for one launchable app, filled by getUserInstalledApps.
     */
    public class AppInfo {
        String packageName;
        String name;
        ActivityInfo[] activityInfo;
        Drawable icon;
    }

    /**
     * Rebuilds mApps from every installed package that has a launch intent. For example, 120
     * packages of which 45 have launcher entries yield 45 entries. It assigns the field itself as
     * well as returning it, and on any exception it logs and returns the entries gathered so far.
     */
    public List<AppInfo> getUserInstalledApps(Context context) {
        try {
            mApps = new ArrayList<SettingsFragment.AppInfo>();
            List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
            PackageManager pm = getActivity().getPackageManager();
            for (int i = 0; i < packs.size(); i++) {
                PackageInfo packageInfo = packs.get(i);
                Intent launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
                // A package with no launch intent has nothing to start from the launcher, so it is
                // left out.
                if (launchIntent != null) {
                    AppInfo appInfoStruct = new AppInfo();
                    appInfoStruct.name = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
                    // The label kept is loadLabel's, trimmed of surrounding spaces.
                    appInfoStruct.name = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString().trim();
                    appInfoStruct.packageName = packageInfo.packageName;
                    appInfoStruct.activityInfo = packageInfo.activities;
                    // Icons are loaded here once, on the worker thread, and reused by the adapter.
                    appInfoStruct.icon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
                    mApps.add(appInfoStruct);
                }
            }
        } catch (Exception e) {
            Log.e("Exception in getUserInstallApps()", e.getMessage());
        }
        return mApps;
    }
}
