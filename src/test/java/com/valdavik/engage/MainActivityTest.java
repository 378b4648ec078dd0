package com.valdavik.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdavik.engage.UbiSettings.Config;
import com.valdavik.engage.recorder.TripRecorderConstants;
import com.valdavik.engage.recorder.TripRecorderService;
import com.valdavik.engage.test.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TripRecorderService mRecorder;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUpAndLoggedIn(AppTestSupport.DRIVER_ID);
        mRecorder = AppTestSupport.bindableRecorder();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the recorder the intent the app started it with. */
    private void runRecorderCommand(String action) throws Exception {
        mRecorder.onStartCommand(AppTestSupport.waitForStartedService(TripRecorderService.class, action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tripTabStartsAndStopsRecordingByHand() throws Exception {
        assertEquals(4, mActivity.getActionBar().getTabCount());
        assertEquals(1, mActivity.getActionBar().getSelectedNavigationIndex());

        mActivity.findViewById(R.id.btnStart).performClick();
        runRecorderCommand(TripRecorderConstants.ACTION_START_TRIP_RECORDING);
        assertTrue(mActivity.isRecording());

        mActivity.findViewById(R.id.btnStop).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runRecorderCommand(TripRecorderConstants.ACTION_STOP_TRIP_RECORDING);
        assertFalse(mActivity.isRecording());
        assertTrue(Config.TripStarter.getManualStop());
    }

    @Test
    public void feedbackWithLogIsSentAndHomeShowsScoreAndFeed() throws Exception {
        mActivity.getTabHelper().setSelectedTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) mActivity.findViewById(R.id.etFeedback)).setText("Brakes feel late");
        assertTrue(((CheckBox) mActivity.findViewById(R.id.chkSendLog)).isChecked());
        mActivity.findViewById(R.id.btnSend).performClick();

        // The log collector that the app asks for runs over the main screen and hands its result back.
        IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        ActivityInfo collector = mActivity.getPackageManager().resolveActivity(request.intent, 0).activityInfo;
        mController.pause();
        Activity log = Robolectric.buildActivity(Class.forName(collector.name).asSubclass(Activity.class),
                new Intent(request.intent)).setup().get();
        assertTrue(log.isFinishing());
        shadowOf(mActivity).receiveResult(request.intent, shadowOf(log).getResultCode(), shadowOf(log).getResultIntent());
        mController.resume();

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
        assertEquals(0, mActivity.getActionBar().getSelectedNavigationIndex());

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
        assertEquals(mActivity.getString(R.string.urlPortalLogin) + AppTestSupport.DRIVER_ID,
                shadowOf(portal).getLastLoadedUrl());
    }
}
