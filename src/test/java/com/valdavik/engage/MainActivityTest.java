/*
 * Drives the logged-in main screen: starting and stopping trips, sending feedback with an attached
 * log, the home score and feed, the portal WebView, app-scheme links and the trip map. Robolectric
 * does not run started services on its own, so runRecorderCommand takes the intent the app started
 * and hands it to the bound recorder's onStartCommand. Several tests destroy and rebuild the
 * activity, or queue AsyncTask work in a paused executor, to control when background answers
 * arrive relative to the screen's lifecycle.
 */
package com.valdavik.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonObject;
import com.valdavik.engage.UbiSettings.Config;
import com.valdavik.engage.recorder.TripRecorderConstants;
import com.valdavik.engage.recorder.TripRecorderService;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.UbiWebApiConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The recorder the activity binds to; it receives commands only through runRecorderCommand.
     */
    private TripRecorderService mRecorder;
    /**
     * Kept so tests can drive the lifecycle; it and mActivity are replaced when a test rebuilds
     * the screen.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUpAndLoggedIn(AppTestSupport.DRIVER_ID);
        mRecorder = AppTestSupport.bindableRecorder();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Flushes work posted during setup so each test begins from a settled main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the recorder the intent the app started it with. */
    private void runRecorderCommand(String action) throws Exception {
        // Waits for the started service intent with the given action, then delivers it with flags
        // 0 and start id 1.
        mRecorder.onStartCommand(AppTestSupport.waitForStartedService(TripRecorderService.class, action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tripTabStartsAndStopsRecordingByHand() throws Exception {
        assertEquals(4, mActivity.getActionBar().getTabCount());
        // Four tabs, with index 1, the trip tab, selected at start.
        assertEquals(1, mActivity.getActionBar().getSelectedNavigationIndex());

        mActivity.findViewById(R.id.btnStart).performClick();
        runRecorderCommand(TripRecorderConstants.ACTION_START_TRIP_RECORDING);
        assertTrue(mActivity.isRecording());

        mActivity.findViewById(R.id.btnStop).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runRecorderCommand(TripRecorderConstants.ACTION_STOP_TRIP_RECORDING);
        assertFalse(mActivity.isRecording());
        // A stop made by hand is recorded in the trip starter settings.
        assertTrue(Config.TripStarter.getManualStop());
    }

    @Test
    public void feedbackWithLogIsSentAndHomeShowsScoreAndFeed() throws Exception {
        // Tab 2 holds the feedback form.
        mActivity.getTabHelper().setSelectedTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) mActivity.findViewById(R.id.etFeedback)).setText("Brakes feel late");
        // The send-log box is ticked by default, so sending asks for a log first.
        assertTrue(((CheckBox) mActivity.findViewById(R.id.chkSendLog)).isChecked());
        mActivity.findViewById(R.id.btnSend).performClick();

        // The log collector that the app asks for runs over the main screen and hands its result back.
        IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        ActivityInfo collector = mActivity.getPackageManager().resolveActivity(request.intent, 0).activityInfo;
        // The main screen is paused while the collector runs over it, then resumed after its
        // result is delivered.
        mController.pause();
        Activity log = Robolectric.buildActivity(Class.forName(collector.name).asSubclass(Activity.class),
                new Intent(request.intent)).setup().get();
        // The collector finishes during its own setup, leaving a result code and intent to hand
        // back.
        assertTrue(log.isFinishing());
        shadowOf(mActivity).receiveResult(request.intent, shadowOf(log).getResultCode(), shadowOf(log).getResultIntent());
        mController.resume();

        // Searches the feedback the server received for this message and checks its user id and
        // that the log data begins with the expected header and names the user.
        AppTestSupport.waitFor(() -> {
            for (JsonObject feedback : AppTestSupport.server().getFeedback()) {
                if ("Brakes feel late".equals(feedback.get("Message").getAsString())) {
                    return feedback.get("UserId").getAsString().equals(AppTestSupport.DRIVER_ID)
                            && feedback.get("LogData").getAsString().startsWith("Additonal info: \n")
                            && feedback.get("LogData").getAsString().contains("User ID: " + AppTestSupport.DRIVER_ID);
                }
            }
            return false;
        });
        // After sending, the screen switches back to the home tab, index 0.
        assertEquals(0, mActivity.getActionBar().getSelectedNavigationIndex());

        // Home then shows the fetched score and stores the user feed.
        AppTestSupport.waitFor(() -> "82".equals(((TextView) mActivity.findViewById(R.id.tvScore)).getText().toString()));
        AppTestSupport.waitFor(() -> Config.Rss.getUserRssFeed() != null);
        assertTrue(Config.Rss.getUserRssFeed().getRssFeed().contains("Welcome back, Sam Driver"));
    }

    @Test
    public void appSchemeLinkLogsInTheLinkedUser() {
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("engage://" + AppTestSupport.FARMER_ID))).setup();
        assertEquals(AppTestSupport.FARMER_ID, Config.getUserId());
    }

    @Test
    public void portalTabOpensTheUsersPortalPage() throws Exception {
        mActivity.getTabHelper().setSelectedTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        WebView portal = (WebView) mActivity.findViewById(R.id.webPortal);
        // The portal URL is the urlPortalLogin string with the user id appended.
        assertEquals(mActivity.getString(R.string.urlPortalLogin) + AppTestSupport.DRIVER_ID,
                shadowOf(portal).getLastLoadedUrl());
    }

    @Test
    public void mailLinksInTheFeedAndPortalOpenOutside() throws Exception {
        mActivity.getTabHelper().setSelectedTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        WebView feed = (WebView) mActivity.findViewById(R.id.webMessages);
        // Returning true means the WebView does not load the link; instead an activity is started
        // with the same data URI.
        assertTrue(shadowOf(feed).getWebViewClient().shouldOverrideUrlLoading(feed, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", shadowOf(mActivity).getNextStartedActivity().getDataString());

        mActivity.getTabHelper().setSelectedTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        WebView portal = (WebView) mActivity.findViewById(R.id.webPortal);
        assertTrue(shadowOf(portal).getWebViewClient().shouldOverrideUrlLoading(portal, "tel:5551234"));
        assertEquals("tel:5551234", shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void scoreFetchedWhileTheFeedIsPendingShowsOnTheGauge() throws Exception {
        // The main screen's own first requests are answered; then it is started again on a phone
        // that has no score, no feed and no push registration stored.
        AppTestSupport.waitFor(() -> Config.getUserScore() != null && Config.Rss.getUserRssFeed() != null
                && AppTestSupport.receiversFor(UbiWebApiConstants.ACTION_USER_COMPLETE).isEmpty()
                && AppTestSupport.receiversFor(UbiWebApiConstants.ACTION_RSS_COMPLETE).isEmpty());
        mController.pause().stop().destroy();
        // Clearing push registration, score and feed makes the rebuilt screen request all of them
        // again.
        GCMRegistrar.unregister(mActivity);
        Config.getPreferences().edit().remove(Config.USER_SCORE).remove(Config.Rss.RSS_FEED).commit();

        // The app's requests wait until the test runs them, one at a time, in the order asked.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mActivity.getTabHelper().setSelectedTab(0);
        shadowOf(Looper.getMainLooper()).idle();

        // The home screen asks for the score before the feed; only the score answers.
        assertTrue(tasks.runNext());
        AppTestSupport.waitFor(() -> "82".equals(((TextView) mActivity.findViewById(R.id.tvScore)).getText().toString()));
        // The feed is still missing, so the score reached the gauge without waiting for the feed.
        assertNull(Config.Rss.getUserRssFeed());
    }

    @Test
    public void scoreChangeRightBeforeTheMainScreenClosesDoesNotCrash() throws Exception {
        mActivity.getTabHelper().setSelectedTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView score = (TextView) mActivity.findViewById(R.id.tvScore);

        // The stored score changes just before the screen is destroyed; idling 200 ms then runs
        // any callbacks posted for it after destroy.
        Config.getPreferences().edit().putString(Config.USER_SCORE, "64").commit();
        mController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The detached view still receives the new score, and the test passes only if nothing
        // threw.
        assertEquals("64", score.getText().toString());
    }

    @Test
    public void newTripOnTheMapStartsAFreshPath() throws Exception {
        // The map setting is turned on, then the screen is rebuilt so the map fragment is present.
        UbiSettings.Preferences.getPreferences().edit().putBoolean(UbiSettings.Preferences.SHOW_MAP, true).commit();
        mController.pause().stop().destroy();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ((SupportMapFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.tripMap)).getMap();
        LocationManager locations = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // GPS must be enabled for the simulated fixes to be delivered.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The first trip runs from 44.90 to 44.92 and is stopped; the second runs from 45.00 to
        // 45.02.
        drive(map, locations, 44.90, 44.91, 44.92);
        mActivity.findViewById(R.id.btnStop).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runRecorderCommand(TripRecorderConstants.ACTION_STOP_TRIP_RECORDING);

        drive(map, locations, 45.00, 45.01, 45.02);
        // Polylines and their points are read from private fields by reflection; every point at
        // 45.00 or above shows the first trip's path was dropped.
        List<Polyline> lines = ReflectionHelpers.getField(map, "mPolylines");
        assertFalse(lines.isEmpty());
        for (Polyline line : lines) {
            for (LatLng point : ReflectionHelpers.<List<LatLng>>getField(line, "mPoints")) {
                assertTrue(point.latitude >= 45.00);
            }
        }
    }

    /** Starts a trip by hand and drives north through the given latitudes, until the car is on the
     * map at the last one. */
    private void drive(GoogleMap map, LocationManager locations, double... latitudes) throws Exception {
        // Each call starts a new trip by hand before sending any fixes.
        mActivity.findViewById(R.id.btnStart).performClick();
        runRecorderCommand(TripRecorderConstants.ACTION_START_TRIP_RECORDING);
        for (double latitude : latitudes) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(-93.27);
            // Accuracy, speed and current wall and elapsed times make each fix look like a fresh
            // moving GPS reading.
            fix.setAccuracy(10);
            fix.setSpeed(20);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
        }
        // The drive ends only once a marker sits at the final latitude, so the caller sees the map
        // updated for every fix.
        double last = latitudes[latitudes.length - 1];
        AppTestSupport.waitFor(() -> {
            for (Marker car : ReflectionHelpers.<List<Marker>>getField(map, "mMarkers")) {
                // Exact comparison works because the marker is expected to carry the same double
                // that was fed in.
                if (ReflectionHelpers.<LatLng>getField(car, "mPosition").latitude == last) {
                    return true;
                }
            }
            return false;
        });
    }
}
