/*
 * Starts and stops trip recording in response to Bluetooth connection broadcasts from hands-free
 * devices. Every broadcast first starts the trip starter service. Discovery and disconnect-request
 * actions do nothing else. On an ACL connect, a car-audio or hands-free device class sets the
 * application's hands-free flag. If autostart is on and the device address is among the stored
 * selections, a cyclic trip counter then decides whether to ask the recorder service to start
 * recording or to record a skip. When a selected device disconnects, the recorder is asked to
 * stop.
 */
package com.valdavik.engage.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valdavik.engage.UbiApplication;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.preferences.ListPreferenceMultiSelect;
import com.valdavik.engage.recorder.TripRecorderConstants;
import com.valdavik.engage.recorder.TripRecorderService;
import com.valdavik.engage.starter.TripStarterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WirelessHeadsetReceiver extends BroadcastReceiver {
    private static final String TAG = WirelessHeadsetReceiver.class.getSimpleName();

    public void onReceive(Context context, Intent intent) {

        // start trip starter in case it's not already started
        context.startService(new Intent(context, TripStarterService.class));

        // Only these two Bluetooth device classes count as hands-free; any other class leaves the
        // hands-free flag as it was.
        ArrayList<Integer> handsFreeDevices = new ArrayList<>();
        handsFreeDevices.add(BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO);
        handsFreeDevices.add(BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);

        final String action = intent.getAction();
        // The device extra is read for every action, but only the connect and disconnect branches
        // use it.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            if (handsFreeDevices.contains(device.getBluetoothClass().getDeviceClass())) {
                UbiApplication.setHasHandsFree(true);
            }

            if (UbiSettings.Preferences.autostartEnabled()) {
                // The stored multi-select value is parsed into device addresses; when parsing
                // yields null, check stays null and no device counts as selected.
                String[] tempArray = ListPreferenceMultiSelect.parseStoredValue(UbiSettings.Preferences.getPreferences().getString(UbiSettings.Preferences.AUTO_START_HANDSFREE, null), null);
                List<String> check = null;
                if (tempArray != null){
                    check = Arrays.asList(tempArray);
                }
                // Matching is on the exact device address, not on the device class checked above.
                if (check != null  && check.contains(device.getAddress())) {
                     UbiApplication.setHasSelectedHandsFree(true);

                    // The counter is advanced only when the application's battery check passes and
                    // the trip starter reports no movement; otherwise nothing else happens for
                    // this connect.
                    if (UbiApplication.getUbiApplication().checkBatteryLevel() && !TripStarterService.isMoving()) {
                       int maxTripCount = UbiSettings.Config.TripStarter.getMaxTripCount();
                            int tripCount = UbiSettings.Config.TripStarter.getTripCount();
                            // The counter cycles from 0 to maxTripCount-1, and a maxTripCount of
                            // zero throws ArithmeticException. With a maximum of 5, a trip count of
                            // 3 and a stored 4, the count becomes 0; connects giving a count of 0,
                            // 1 or 2 record, and 3 or 4 skip.
                            int currentCount = (UbiSettings.Config.TripStarter.getCurrentTripCount() + 1) % maxTripCount;

                            // The skip-timespan check appears only in this log line and plays no
                            // part in the decision below.
                            Log.d(TAG, String.format("onReceive M=%d,T=%d,C=%d,ST=%b", maxTripCount, tripCount, currentCount, TripStarterService.checkSkipTimespan()));
                            // The new count is stored before branching, so the next connect
                            // continues the cycle whether this one records or skips.
                            UbiSettings.Config.TripStarter.setCurrentTripCount(currentCount);

                            // Check if we should only start tripstarter every tripCount trips
                            if (currentCount < tripCount) {
                                            // Start the recording service
                                            Intent serviceIntent = new Intent(context, TripRecorderService.class);
                                            serviceIntent.setAction(TripRecorderConstants.ACTION_START_TRIP_RECORDING);
                                            serviceIntent.putExtra(TripRecorderConstants.EXTRA_START_REASON, TripRecorderConstants.StartReason.HANDS_FREE_CONNECT);
                                            // The start reason extra tells the recorder that this
                                            // start came from a hands-free connect.
                                            context.startService(serviceIntent);
                            } else {
                                // During tripCount value, just wait for the timespan duration after recording a trip.
                                UbiSettings.Config.TripStarter.setSkipTimestamp(System.currentTimeMillis());
                                // Stamps the current time as the skip start and stores a moving
                                // state in the trip starter settings instead of starting a
                                // recording.
                                UbiSettings.Config.TripStarter.setIsMoving(true, true, true, false);

                            }
                    }
                }
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // disconnected, potential shutoff
            if (handsFreeDevices.contains(device.getBluetoothClass().getDeviceClass())) {
                // The flag is cleared for either hands-free class, regardless of whether the
                // device is a selected one.
                UbiApplication.setHasHandsFree(false);
                }

                // Unlike the connect branch, this path does not check whether autostart is
                // enabled, so a selected device's disconnect sends a stop even with autostart off.
                String[] tempArray = ListPreferenceMultiSelect.parseStoredValue(UbiSettings.Preferences.getPreferences().getString(UbiSettings.Preferences.AUTO_START_HANDSFREE, null), null);
                List<String> check = null;
                if (tempArray != null){
                    check = Arrays.asList(tempArray);
                }
                if (check != null  && check.size() != 0 && check.contains(device.getAddress())) {

                    UbiApplication.setHasSelectedHandsFree(false);

                    // The stop request is sent without checking whether a trip is recording.
                    Intent serviceIntent = new Intent(context, TripRecorderService.class);
                    serviceIntent.setAction(TripRecorderConstants.ACTION_STOP_TRIP_RECORDING);
                    serviceIntent.putExtra(TripRecorderConstants.EXTRA_STOP_REASON, TripRecorderConstants.StopReason.HANDS_FREE_DISCONNECT);
                    context.startService(serviceIntent);

                }
        }
    }
}
