/*
 * Reacts to Wi-Fi supplicant broadcasts. When a connection is reported, either by the
 * connection-change flag or by the supplicant state reaching COMPLETED, it sends the process
 * service two separate start intents: one to check uploads and one to fetch settings. Every
 * broadcast, whether or not it matched, then starts the trip starter service.
 */
package com.valdavik.engage.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.valdavik.engage.services.ProcessService;
import com.valdavik.engage.starter.TripStarterService;

public class WifiConnectReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction())) {
            // A missing extra counts as disconnected, so no upload or settings request is sent.
            boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
            if (connected) {
                // start process service to check for uploads and fetch settings
                context.startService(new Intent(context, ProcessService.class).setAction(ProcessService.ACTION_CHECK_UPLOADS));
                context.startService(new Intent(context, ProcessService.class).setAction(ProcessService.ACTION_GET_SETTINGS));
            }
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            if (state == SupplicantState.COMPLETED) {
                // start process service to check for uploads and fetch settings
                context.startService(new Intent(context, ProcessService.class).setAction(ProcessService.ACTION_CHECK_UPLOADS));
                context.startService(new Intent(context, ProcessService.class).setAction(ProcessService.ACTION_GET_SETTINGS));
            }
        }
        // start the trip starter service
        context.startService(new Intent(context, TripStarterService.class));
    }
}
