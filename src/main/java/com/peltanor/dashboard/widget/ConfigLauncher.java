/*
 * An activity whose only job on creation is to start the widget configuration screen.
 */
package com.peltanor.dashboard.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ConfigLauncher extends Activity {
    @Override
    public void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
        startActivity(new Intent(this, WidgetConfigActivity.class));
    }
}
