package com.valdavik.engage.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.util.Pair;

import com.valdavik.engage.AppTestSupport;
import com.valdavik.engage.StopSpots.StopSpotDao;
import com.valdavik.engage.TripData.TripDetails;
import com.valdavik.engage.TripData.TripEvent;
import com.valdavik.engage.UbiApplication;
import com.valdavik.engage.UbiSettings.Config;
import com.valdavik.engage.services.ProcessService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripRecorderServiceTest {
    private TripRecorderService mService;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUpAndLoggedIn(AppTestSupport.DRIVER_ID);
        UbiApplication.getDaoSession().getTripEventDao().deleteAll();
        UbiApplication.getDaoSession().getTripDetailsDao().deleteAll();
        mService = Robolectric.buildService(TripRecorderService.class).create().get();
    }

    private void command(String action, String extra, String reason) {
        mService.onStartCommand(new Intent(action).setClass(mService, TripRecorderService.class).putExtra(extra, reason), 0, 1);
    }

    private static List<Integer> eventIds(TripDetails trip) {
        List<Integer> ids = new ArrayList<Integer>();
        for (TripEvent event : trip.getTripEvents()) {
            ids.add(event.getEventId());
        }
        return ids;
    }

    @Test
    public void manualTripIsStoredWithItsEventsAndBroadcast() throws Exception {
        UbiApplication.setWiredHeadsetInfo(new Pair<Integer, Integer>(1, 1));
        command(TripRecorderConstants.ACTION_START_TRIP_RECORDING, TripRecorderConstants.EXTRA_START_REASON, "Manual");
        assertTrue(mService.isRecording());
        TripDetails current = mService.getCurrentTrip();
        assertEquals(AppTestSupport.DRIVER_ID, current.getUserId());

        command(TripRecorderConstants.ACTION_STOP_TRIP_RECORDING, TripRecorderConstants.EXTRA_STOP_REASON, "Manual");
        assertFalse(mService.isRecording());

        UbiApplication.getDaoSession().clear();
        List<TripDetails> trips = UbiApplication.getDaoSession().getTripDetailsDao().loadAll();
        assertEquals(1, trips.size());
        List<Integer> ids = eventIds(trips.get(0));
        assertTrue(ids.contains(TripRecorderConstants.EventId.START));
        assertEquals(Integer.valueOf(TripRecorderConstants.EventId.STOP), ids.get(ids.size() - 1));
        for (TripEvent event : trips.get(0).getTripEvents()) {
            if (event.getEventId() == TripRecorderConstants.EventId.WIRED_HEADSET) {
                assertTrue(event.getData(), event.getData().matches(TripRecorderConstants.EventRegex.WIRED_HEADSET));
                assertEquals("1 1", event.getData());
            } else if (event.getEventId() == TripRecorderConstants.EventId.STOP) {
                assertEquals("Manual", event.getData());
            }
        }
        assertTrue(ids.contains(TripRecorderConstants.EventId.WIRED_HEADSET));

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        boolean started = false, stopped = false;
        for (Intent intent : broadcasts) {
            started |= TripRecorderConstants.ACTION_TRIP_STARTED.equals(intent.getAction());
            stopped |= TripRecorderConstants.ACTION_TRIP_STOPPED.equals(intent.getAction());
        }
        assertTrue(started && stopped);
        AppTestSupport.waitForStartedService(ProcessService.class, ProcessService.ACTION_CHECK_UPLOADS);
    }

    @Test
    public void lowBatteryStopsBeforeAnyTripIsMade() {
        AppTestSupport.battery(10, 0);
        command(TripRecorderConstants.ACTION_START_TRIP_RECORDING, TripRecorderConstants.EXTRA_START_REASON, "Manual");
        assertFalse(mService.isRecording());
        assertEquals(0, UbiApplication.getDaoSession().getTripDetailsDao().count());
        boolean stopped = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            stopped |= TripRecorderConstants.ACTION_TRIP_STOPPED.equals(intent.getAction());
        }
        assertTrue(stopped);
    }

    @Test
    public void secondStartWhileRecordingKeepsTheFirstTrip() {
        command(TripRecorderConstants.ACTION_START_TRIP_RECORDING, TripRecorderConstants.EXTRA_START_REASON, "Manual");
        TripDetails first = mService.getCurrentTrip();
        command(TripRecorderConstants.ACTION_START_TRIP_RECORDING, TripRecorderConstants.EXTRA_START_REASON, "Movement");
        assertEquals(first.getId(), mService.getCurrentTrip().getId());
        assertEquals(1, UbiApplication.getDaoSession().getTripDetailsDao().count());
    }

    @Test
    public void stopSpotsAreKeptAndTrimmedOldestFirst() {
        StopSpotDao dao = UbiApplication.getStopDaoSession().getStopSpotDao();
        dao.deleteAll();
        Config.getPreferences().edit().putInt(Config.TripRecorder.MAX_STOP_SPOTS, 2)
                .putInt(Config.TripRecorder.MIN_STOP_SPOTS, 2).commit();
        for (int i = 0; i < 3; i++) {
            Location location = new Location("gps");
            location.setLatitude(45 + i);
            location.setLongitude(-93);
            StopSpotsUtil.addLocation(location);
        }
        assertEquals(2, dao.count());
        Location near = new Location("gps");
        near.setLatitude(46);
        near.setLongitude(-93);
        assertFalse(StopSpotsUtil.isCloseToStopSpots(near));
        assertEquals(46.0, dao.loadAll().get(0).getLatitude(), 0.0001);
    }
}
