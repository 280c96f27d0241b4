/*
 * On any broadcast it starts DashboardLauncherService with the ROUTE_POLL flag through
 * startWakefulService, which holds a wake lock until the service marks the wakeful work complete.
 */
package com.peltanor.dashboard;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.peltanor.dashboard.util.Log;

public class ServiceWakeupReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ServiceWakeupReceiver","Inside ServiceWakeupReceiver.onReceive()");
        Intent startServiceIntent = new Intent(context, DashboardLauncherService.class);
        startServiceIntent.putExtra("ROUTE_POLL", true);
        startWakefulService(context, startServiceIntent);
    }
}
