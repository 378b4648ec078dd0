/*
 * Starts the trip starter service on any broadcast this receiver gets, without reading the
 * intent's action or extras.
 */
package com.valdavik.engage.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdavik.engage.starter.TripStarterService;

public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // start the trip starter service
        context.startService(new Intent(context, TripStarterService.class));
    }
}
