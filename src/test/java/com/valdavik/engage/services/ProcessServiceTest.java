/*
 * Exercises ProcessService's upload check on one trip, which setUp records and stops. The cases
 * are a reachable server, a Wi-Fi-only setting on a mobile connection, and a stopped server. Each
 * test takes the ACTION_CHECK_UPLOADS intent the recorder requested when the trip stopped, builds
 * the service with it and runs onStartCommand. The outcome is judged by the trip count left in the
 * DAO and by what the server received under mRecordId.
 */
package com.valdavik.engage.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valdavik.engage.AppTestSupport;
import com.valdavik.engage.TripData.TripDetailsDao;
import com.valdavik.engage.UbiApplication;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.recorder.TripRecorderConstants;
import com.valdavik.engage.recorder.TripRecorderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ProcessServiceTest {
    private TripRecorderService mRecorder;
    private TripDetailsDao mTrips;
    /**
     * Read while the trip is current, because it is the key for the server's stored trip in the
     * upload test.
     */
    private String mRecordId;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUpAndLoggedIn(AppTestSupport.DRIVER_ID);
        mTrips = UbiApplication.getDaoSession().getTripDetailsDao();
        UbiApplication.getDaoSession().getTripEventDao().deleteAll();
        mTrips.deleteAll();
        mRecorder = AppTestSupport.bindableRecorder();
        // Start and stop are sent without reason extras, with startIds 1 and 2.
        mRecorder.onStartCommand(new Intent(TripRecorderConstants.ACTION_START_TRIP_RECORDING), 0, 1);
        mRecordId = mRecorder.getCurrentTrip().getRecordId();
        mRecorder.onStartCommand(new Intent(TripRecorderConstants.ACTION_STOP_TRIP_RECORDING), 0, 2);
    }

    /** Runs the upload check the recorder asked for when the trip stopped. */
    private void runCheckUploads() throws Exception {
        Intent check = AppTestSupport.waitForStartedService(ProcessService.class, ProcessService.ACTION_CHECK_UPLOADS);
        ProcessService service = Robolectric.buildService(ProcessService.class, check).create().get();
        service.onStartCommand(check, 0, 1);
    }

    @Test
    public void stoppedTripIsUploadedEncryptedThenDeleted() throws Exception {
        runCheckUploads();

        // A count of zero means the trip was uploaded and then deleted locally.
        AppTestSupport.waitFor(() -> mTrips.count() == 0);
        String trip = AppTestSupport.server().getTrips().get(mRecordId);
        assertTrue(trip, trip.contains("RecordId: " + mRecordId));
        assertTrue(trip.contains(" *^*Unknown*^*"));

        // The sweep alarm is set again for the next check.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        boolean sweep = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Each alarm's PendingIntent is unwrapped to the intent saved in it, and its action is
            // compared.
            sweep |= ProcessService.ACTION_CHECK_UPLOADS.equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(sweep);
    }

    @Test
    public void wifiOnlyKeepsTripsOffWifi() throws Exception {
        UbiSettings.Preferences.getPreferences().edit().putBoolean(UbiSettings.Preferences.UPLOAD_WIFI_ONLY, true).commit();
        AppTestSupport.connectedBy(ConnectivityManager.TYPE_MOBILE);

        runCheckUploads();
        // A released service connection marks the end of the check. By then the trip must still be
        // stored.
        AppTestSupport.waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        assertEquals(1, mTrips.count());
    }

    @Test
    public void tripStaysWhenServerIsDown() throws Exception {
        // finally brings a server back with freshServer even when an assertion fails.
        AppTestSupport.server().stop();
        try {
            runCheckUploads();
            AppTestSupport.waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
            // The pause gives any late deletion time to happen, so a count of one shows that none
            // did.
            Thread.sleep(1000);
            assertEquals(1, mTrips.count());
        } finally {
            AppTestSupport.freshServer();
        }
    }
}
