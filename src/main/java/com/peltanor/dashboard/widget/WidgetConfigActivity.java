/*
 * Configuration screen for a home-screen widget. It finds every CheckBox in the layout, sets each
 * from a boolean in the app's default shared preferences, and writes all of them back whenever the
 * activity pauses. The Done button triggers the widget's first update and returns the widget id
 * with RESULT_OK. Leaving any other way keeps the RESULT_CANCELED set in onCreate.
 */
package com.peltanor.dashboard.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.peltanor.dashboard.R;

import java.util.ArrayList;
import java.util.List;

public class WidgetConfigActivity extends Activity {

    private SharedPreferences mPrefs;
    private Button mDone;
    private List<CheckBox> mCheckBoxes = new ArrayList<>();

    int mAppWidgetId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens the file named after the package plus "_preferences", the same file
        // PreferenceManager uses for default shared preferences.
        mPrefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

        setContentView(R.layout.destination_activity_widget_config);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Stays 0 when there are no extras, which is the same value as INVALID_APPWIDGET_ID.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Set first so that backing out tells the widget host the configuration was cancelled.
        setResult(RESULT_CANCELED);

        initUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves every box on each pause, including the one after Done calls finish, so changes
        // persist without a separate save step.
        for (CheckBox c : mCheckBoxes) {
            saveToPrefs((String) c.getTag(), c.isChecked());
        }
    }

    private void initUi() {
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        collectCheckBoxes(root);
        mDone = (Button) findViewById(R.id.done);
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host sends no first update to a widget that has a configure activity.
                if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) new WidgetProvider().onUpdate(WidgetConfigActivity.this, AppWidgetManager.getInstance(WidgetConfigActivity.this), new int[]{mAppWidgetId});
                Intent result = new Intent();
                // Returning the widget id with RESULT_OK tells the host to keep the widget it was
                // configuring.
                result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Each CheckBox in the layout is tagged with the default-preferences key it sets.
     */
    private void collectCheckBoxes(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) child;
                checkBox.setChecked(getPrefsBoolean((String) checkBox.getTag()));
                mCheckBoxes.add(checkBox);
            } else if (child instanceof ViewGroup) {
                // Recurses into nested groups so check boxes at any depth of the layout are found.
                collectCheckBoxes((ViewGroup) child);
            }
        }
    }

    private boolean getPrefsBoolean(String key) {
        // Missing keys read as true, so every option starts checked.
        return mPrefs.getBoolean(key, true);
    }

    private void saveToPrefs(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
