/*
 * Reacts to the boot broadcast by starting DashboardLauncherService with the ACTION_PING extra,
 * under a wake lock.
 */
package com.peltanor.dashboard;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Starts DashboardLauncherService after boot with ACTION_PING, so that it binds to the SDK; the
 * service completes the wakeful intent once the binding answers.
 */
public class ServiceBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every other action this receiver gets is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent startServiceIntent = new Intent(context, DashboardLauncherService.class);
            startServiceIntent.putExtra("ACTION_PING", true);
            // startWakefulService holds a wake lock until the service calls completeWakefulIntent
            // with this intent, so the device stays awake until the service has started.
            startWakefulService(context, startServiceIntent);
        }
    }
}
