/*
 * Checks three broadcast receivers by calling onReceive directly with hand-built intents. Each
 * test then waits, through AppTestSupport, for the service start the receiver is expected to
 * request. Boot leads to the trip starter, and a Wi-Fi supplicant connection leads to upload-check
 * and settings requests to ProcessService. The settings request is then actually run, and the
 * stored configuration is checked against it. A hands-free Bluetooth device listed for auto-start
 * starts trip recording on connect and stops it on disconnect. No activity is involved; the
 * Robolectric application serves as the context.
 */
package com.valdavik.engage.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.valdavik.engage.AppTestSupport;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.UbiSettings.Config;
import com.valdavik.engage.recorder.TripRecorderConstants;
import com.valdavik.engage.recorder.TripRecorderService;
import com.valdavik.engage.services.ProcessService;
import com.valdavik.engage.starter.TripStarterService;
import com.valdavik.engage.webapi.tasks.UbiSettingsTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.behindLock();
        // Every receiver here is given the application context, not an activity.
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bootStartsTheTripStarter() throws Exception {
        new StartupReceiver().onReceive(mContext, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppTestSupport.waitForStartedService(TripStarterService.class, null);
    }

    @Test
    public void wifiConnectChecksUploadsAndFetchesSettingsOfEveryType() throws Exception {
        new WifiConnectReceiver().onReceive(mContext, new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
        // Both requests must appear. Only the settings intent is kept, because it is run next.
        AppTestSupport.waitForStartedService(ProcessService.class, ProcessService.ACTION_CHECK_UPLOADS);
        Intent getSettings = AppTestSupport.waitForStartedService(ProcessService.class, ProcessService.ACTION_GET_SETTINGS);

        // Builds ProcessService with that same intent and calls onStartCommand directly, so the
        // settings fetch really runs.
        Robolectric.buildService(ProcessService.class, getSettings).create().get().onStartCommand(getSettings, 0, 1);
        // Version 3 being stored is the sign that the fetched settings were saved; the assertions
        // below read them only after this.
        AppTestSupport.waitFor(() -> Config.getVersion() == 3);
        assertEquals(1, Config.getPreferences().getInt(Config.EULA_VERSION, 0));
        assertEquals(7200000L, Config.getUploadSweepSleepTimespan());
        assertEquals("local-sender", Config.getSenderId());
        assertTrue(UbiSettings.Preferences.getPreferences().getBoolean(UbiSettings.Preferences.AUTO_START_ENABLE, false));

        // The stored version is current now: the server answers 304 and nothing is an error.
        assertNull(new UbiSettingsTask(mContext).parallelExecute().get());
        // After the 304 answer the stored version is unchanged.
        assertEquals(3, Config.getVersion());
    }

    @Test
    public void selectedHandsFreeStartsAndStopsTrips() throws Exception {
        BluetoothDevice carKit = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // The BluetoothClass is made by calling its int constructor through ReflectionHelpers,
        // with the hands-free device class value.
        shadowOf(carKit).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)));
        // The stored list separates addresses with semicolons. The car kit is the second entry, so
        // a match on the first entry alone would not start a trip. commit() writes synchronously,
        // before the receiver reads it.
        UbiSettings.Preferences.getPreferences().edit()
                .putString(UbiSettings.Preferences.AUTO_START_HANDSFREE, "66:77:88:99:AA:BB;00:11:22:33:44:55").commit();
        WirelessHeadsetReceiver receiver = new WirelessHeadsetReceiver();

        // The same receiver instance handles the connect here and the disconnect below.
        receiver.onReceive(mContext, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, carKit));
        Intent start = AppTestSupport.waitForStartedService(TripRecorderService.class, TripRecorderConstants.ACTION_START_TRIP_RECORDING);
        assertEquals(TripRecorderConstants.StartReason.HANDS_FREE_CONNECT, start.getStringExtra(TripRecorderConstants.EXTRA_START_REASON));

        receiver.onReceive(mContext, new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, carKit));
        Intent stop = AppTestSupport.waitForStartedService(TripRecorderService.class, TripRecorderConstants.ACTION_STOP_TRIP_RECORDING);
        assertEquals(TripRecorderConstants.StopReason.HANDS_FREE_DISCONNECT, stop.getStringExtra(TripRecorderConstants.EXTRA_STOP_REASON));
    }
}
