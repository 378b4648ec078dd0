/*
 * Tests TripStarterService's GPS scan under Robolectric. setUp logs in, prepares a recorder that
 * can be bound, enables GPS with a still fix and creates the service. A scan starts by taking the
 * ACTION_START_LOCATION_SCAN intent from the alarm the service scheduled and passing it to
 * onStartCommand. Work the service posts to its own HandlerThread runs when that thread's looper,
 * reached through reflection, is idled. A fix at speed 20 should then start a recording, or, once
 * the configured trip count is reached, skip the trip and mark the driver as moving.
 */
package com.valdavik.engage.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.valdavik.engage.AppTestSupport;
import com.valdavik.engage.UbiSettings.Config;
import com.valdavik.engage.recorder.TripRecorderConstants;
import com.valdavik.engage.recorder.TripRecorderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TripStarterServiceTest {
    private LocationManager mLocations;
    private TripStarterService mStarter;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUpAndLoggedIn(AppTestSupport.DRIVER_ID);
        AppTestSupport.bindableRecorder();
        mLocations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(mLocations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A speed-0 fix is simulated before the service is created.
        shadowOf(mLocations).simulateLocation(fix(0));
        mStarter = Robolectric.buildService(TripStarterService.class).create().get();
    }

    /**
     * All fixes share one point and an accuracy of 10, and differ only in speed. Both the
     * wall-clock and elapsed-realtime stamps are set to the current moment.
     */
    private static Location fix(float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(44.98);
        location.setLongitude(-93.27);
        location.setAccuracy(10);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Runs the scan the starter's own alarm asks for, then a moving GPS fix arrives and every path
     * that it takes on the starter's thread (scan listener, stopGPSScan, passive listener) has run,
     * with the clock held so that no alarm or timespan changes the state. */
    private void scanAndDrive() throws Exception {
        startScan();
        shadowOf(mLocations).simulateLocation(fix(20));
        idleStarter();
    }

    /** Runs the scan that the starter's own alarm asks for. */
    private void startScan() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Intent scan = null;
        // If several scan alarms are scheduled, the last one listed wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if (TripStarterService.ACTION_START_LOCATION_SCAN.equals(saved.getAction())) {
                scan = saved;
            }
        }
        // Fails the test when the starter scheduled no scan alarm.
        assertNotNull(scan);
        mStarter.onStartCommand(scan, 0, 1);
        idleStarter();
    }

    /** Lets the starter's thread run everything that was handed to it. */
    private void idleStarter() {
        // Reads the service's private mHandlerThread. idle() runs only the tasks already queued on
        // its looper.
        shadowOf(((HandlerThread) ReflectionHelpers.getField(mStarter, "mHandlerThread")).getLooper()).idle();
    }

    @Test
    public void movingFixStartsARecording() throws Exception {
        scanAndDrive();
        Intent start = AppTestSupport.waitForStartedService(TripRecorderService.class,
                TripRecorderConstants.ACTION_START_TRIP_RECORDING);
        assertEquals(TripRecorderConstants.StartReason.MOVEMENT, start.getStringExtra(TripRecorderConstants.EXTRA_START_REASON));
    }

    @Test
    public void destroyDuringAScanReleasesGpsAndWakeLock() {
        startScan();
        // During a scan, a GPS request is registered and the latest wake lock is held.
        assertFalse(shadowOf(mLocations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Called directly, so onDestroy alone must drop the GPS request and release the wake lock.
        mStarter.onDestroy();
        assertTrue(shadowOf(mLocations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void tripsPastTheCountAreSkippedAndMarkedMoving() throws Exception {
        // TRIP_COUNT 1 with CURRENT_TRIP_COUNT 0. After one moving fix the current count is
        // expected at 1, with a positive skip timestamp and the moving flag set.
        Config.getPreferences().edit().putInt(Config.TripStarter.TRIP_COUNT, 1)
                .putInt(Config.TripStarter.CURRENT_TRIP_COUNT, 0).commit();
        scanAndDrive();
        assertTrue(Config.TripStarter.getSkipTimestamp() > 0);
        assertEquals(1, Config.TripStarter.getCurrentTripCount());
        assertTrue(Config.TripStarter.isMoving());
    }
}
