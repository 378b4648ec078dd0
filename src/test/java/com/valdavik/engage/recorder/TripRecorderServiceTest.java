package com.valdavik.engage.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripRecorderServiceTest {
    private TripRecorderService mService;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUpAndLoggedIn(AppTestSupport.DRIVER_ID);
        // Both trip tables are emptied, so each test counts only the trips it makes itself.
        UbiApplication.getDaoSession().getTripEventDao().deleteAll();
        UbiApplication.getDaoSession().getTripDetailsDao().deleteAll();
        mService = Robolectric.buildService(TripRecorderService.class).create().get();
    }

    private void command(String action, String extra, String reason) {
        // setClass targets the service explicitly, and the reason goes under the given extra key.
        // The startId is always 1.
        mService.onStartCommand(new Intent(action).setClass(mService, TripRecorderService.class).putExtra(extra, reason), 0, 1);
    }

    /**
     * Keeps the order that getTripEvents returns, which the first test relies on when it expects
     * STOP last.
     */
    private static List<Integer> eventIds(TripDetails trip) {
        List<Integer> ids = new ArrayList<Integer>();
        for (TripEvent event : trip.getTripEvents()) {
            ids.add(event.getEventId());
        }
        return ids;
    }

    @Test
    public void manualTripIsStoredWithItsEventsAndBroadcast() throws Exception {
        // Set before the start, so the headset state is recorded in the trip. The pair (1, 1) is
        // expected to become the event data "1 1".
        UbiApplication.setWiredHeadsetInfo(new Pair<Integer, Integer>(1, 1));
        command(TripRecorderConstants.ACTION_START_TRIP_RECORDING, TripRecorderConstants.EXTRA_START_REASON, "Manual");
        assertTrue(mService.isRecording());
        TripDetails current = mService.getCurrentTrip();
        assertEquals(AppTestSupport.DRIVER_ID, current.getUserId());

        command(TripRecorderConstants.ACTION_STOP_TRIP_RECORDING, TripRecorderConstants.EXTRA_STOP_REASON, "Manual");
        assertFalse(mService.isRecording());

        // Without this, loadAll could return the cached entities instead of what was written.
        UbiApplication.getDaoSession().clear();
        List<TripDetails> trips = UbiApplication.getDaoSession().getTripDetailsDao().loadAll();
        assertEquals(1, trips.size());
        List<Integer> ids = eventIds(trips.get(0));
        assertTrue(ids.contains(TripRecorderConstants.EventId.START));
        // STOP must be the final event, not merely present.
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
            // Accumulated across every broadcast, so both actions must appear somewhere in the
            // list.
            started |= TripRecorderConstants.ACTION_TRIP_STARTED.equals(intent.getAction());
            stopped |= TripRecorderConstants.ACTION_TRIP_STOPPED.equals(intent.getAction());
        }
        assertTrue(started && stopped);
        // Stopping a trip is expected to request an upload check from ProcessService.
        AppTestSupport.waitForStartedService(ProcessService.class, ProcessService.ACTION_CHECK_UPLOADS);
    }

    @Test
    public void onlyNewMessagesDuringATripAreSmsEvents() throws Exception {
        // Registered under authority "sms", matching SmsProvider.URI. Messages 5 and 7 exist
        // before the trip starts.
        SmsProvider sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");
        sms.mIds.add(5L);
        sms.mIds.add(7L);
        command(TripRecorderConstants.ACTION_START_TRIP_RECORDING, TripRecorderConstants.EXTRA_START_REASON, "Manual");

        // The newest message already there is marked read, then deleted, then a new one arrives.
        smsChanged();
        // remove(Object) is chosen over remove(int index): a long cannot narrow to int, so 7L is
        // boxed to Long and the value 7 is removed.
        sms.mIds.remove(7L);
        smsChanged();
        sms.mIds.add(8L);
        smsChanged();
        command(TripRecorderConstants.ACTION_STOP_TRIP_RECORDING, TripRecorderConstants.EXTRA_STOP_REASON, "Manual");

        UbiApplication.getDaoSession().clear();
        List<Integer> ids = eventIds(UbiApplication.getDaoSession().getTripDetailsDao().loadAll().get(0));
        // Only message 8 is newer than everything present at the start. Exactly one SMS event is
        // expected, and the changes that concern message 7 add none.
        assertEquals(1, Collections.frequency(ids, TripRecorderConstants.EventId.SMS));
    }

    /** The SMS provider tells its observers of a change, and they have handled it. */
    private static void smsChanged() {
        // notifyChange alone only posts to each observer's Handler.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.notifyChange(SmsProvider.URI, null);
        for (ContentObserver observer : shadowOf(resolver).getContentObservers(SmsProvider.URI)) {
            // Idling the looper behind each observer's private mHandler runs its onChange before
            // this method returns.
            shadowOf(ReflectionHelpers.<Handler>getField(observer, "mHandler").getLooper()).idle();
        }
    }

    /** The phone's SMS store: message ids, newest first. */
    public static class SmsProvider extends ContentProvider {
        static final Uri URI = Uri.parse("content://sms");
        /**
         * Package-private and mutable, so tests add and remove ids directly between notifications.
         */
        final List<Long> mIds = new ArrayList<Long>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Each row gives an _id and a protocol that is always 0.
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "protocol" });
            List<Long> newestFirst = new ArrayList<Long>(mIds);
            // Sorted in descending order, so ids {5, 7} come out as 7 then 5.
            Collections.sort(newestFirst, Collections.reverseOrder());
            for (Long id : newestFirst) {
                cursor.addRow(new Object[] { id, 0 });
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        /**
         * Only query returns data; the other operations change nothing and return null or zero.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void lowBatteryStopsBeforeAnyTripIsMade() {
        // Under this battery state, a start request makes no trip row, yet ACTION_TRIP_STOPPED is
        // still broadcast.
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
        // A second start with a different reason must neither replace the current trip nor add a
        // row.
        command(TripRecorderConstants.ACTION_START_TRIP_RECORDING, TripRecorderConstants.EXTRA_START_REASON, "Movement");
        assertEquals(first.getId(), mService.getCurrentTrip().getId());
        assertEquals(1, UbiApplication.getDaoSession().getTripDetailsDao().count());
    }

    @Test
    public void stopSpotsAreKeptAndTrimmedOldestFirst() {
        StopSpotDao dao = UbiApplication.getStopDaoSession().getStopSpotDao();
        dao.deleteAll();
        // With maximum and minimum both at 2, adding latitudes 45, 46 and 47 leaves two spots.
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
        // The first loaded spot is at latitude 46, so 45, the oldest, is the one removed.
        assertEquals(46.0, dao.loadAll().get(0).getLatitude(), 0.0001);
    }
}
