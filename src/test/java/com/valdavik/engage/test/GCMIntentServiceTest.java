/*
 * Robolectric tests of the app's push handling. Each test starts logged in as the test driver,
 * hands GCM registration or message intents to GCMIntentService itself, then waits for the stored
 * settings, notifications or alarms that result. A registration reaches Config through the
 * service. A SERVICE_NOT_AVAILABLE error doubles the backoff time and schedules a retry alarm
 * aimed at ProcessService, which the tests then run to start a new registration. Because the
 * handling finishes asynchronously, most checks first poll with AppTestSupport.waitFor, and the
 * one test that stops the shared server always replaces it with a fresh one.
 */
package com.valdavik.engage.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gcm.GCMRegistrar;
import com.valdavik.engage.AppTestSupport;
import com.valdavik.engage.Constants;
import com.valdavik.engage.MainActivity;
import com.valdavik.engage.UbiSettings.Config;
import com.valdavik.engage.services.ProcessService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    /**
     * These action names serve two purposes: building intents by hand, and finding the
     * REGISTRATION intent that the app or the registrar has started.
     */
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Before
    public void setUp() throws Exception {
        // Every test begins from this logged-in state; forcedLogoutLogsOutAndNotifies depends on
        // it to observe the logout.
        AppTestSupport.setUpAndLoggedIn(AppTestSupport.DRIVER_ID);
    }

    private static void deliver(Intent intent) {
        // Robolectric records started services instead of running them, so the service is created
        // and fed the intent here. Start id 1 is reused for every delivery because each call
        // builds a new service instance.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
    }

    private static Intent message(String kind) {
        // The message kind travels in collapse_key, the only extra set here; callers add any
        // further extras to the returned intent.
        return new Intent(RECEIVE).setClass(RuntimeEnvironment.getApplication(), GCMIntentService.class)
                .putExtra("collapse_key", kind);
    }

    @Test
    public void registrationFromMainScreenIsSentToTheServer() throws Exception {
        AppTestSupport.bindableRecorder();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up the activity leads to a started REGISTRATION intent; waitForStartedService
        // fetches it and deliver runs it.
        deliver(AppTestSupport.waitForStartedService(GCMIntentService.class, REGISTRATION));

        // The push id is stored asynchronously, so the test polls for it before checking that the
        // registrar kept a non-empty registration id.
        AppTestSupport.waitFor(() -> Config.getPushRegisterId() != null);
        assertNotEquals("", GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void feedAndScoreMessagesUpdateStoredValues() throws Exception {
        deliver(message(GCMIntentService.FEED_UPDATE));
        deliver(message(GCMIntentService.SCORE_UPDATE));

        // Each delivery uses its own service instance, so the test waits until both stored values
        // exist instead of assuming which finishes first.
        AppTestSupport.waitFor(() -> Config.Rss.getUserRssFeed() != null && Config.getUserScore() != null);
        assertEquals(Integer.valueOf(82), Config.getUserScore());
        assertEquals("Sam Driver", Config.getUserDisplayName());
    }

    @Test
    public void forcedLogoutLogsOutAndNotifies() throws Exception {
        // With notify set to "1", the test expects both the logout and a notification whose text
        // is the content extra.
        deliver(message(GCMIntentService.FORCE_LOGOUT).putExtra("notify", "1").putExtra("title", "Signed out")
                .putExtra("content", "Your account was used on another phone"));

        AppTestSupport.waitFor(() -> !Config.isLoggedIn());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted after the logout is seen, so the test polls for it
        // separately under the PUSH_NOTIFICATION id.
        AppTestSupport.waitFor(() -> shadowOf(notifications).getNotification(GCMIntentService.PUSH_NOTIFICATION) != null);
        Notification shown = shadowOf(notifications).getNotification(GCMIntentService.PUSH_NOTIFICATION);
        assertEquals("Your account was used on another phone", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void registrationThatTheServerCannotTakeKeepsTheStoredPushId() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A known push id of 41 is stored first, so the test can show that a registration the
        // server did not take leaves it unchanged.
        Config.setPushRegisterId(41L);
        // Stopping the server makes the app's report of the registration fail. The finally block
        // installs a fresh server so later tests still have one.
        AppTestSupport.server().stop();
        try {
            GCMRegistrar.register(app, Config.getSenderId());
            deliver(AppTestSupport.waitForStartedService(GCMIntentService.class, REGISTRATION));
            // The app gives the registration up when the server did not take it.
            AppTestSupport.waitFor(() -> GCMRegistrar.getRegistrationId(app).isEmpty());
            // Running pending main-looper work lets any queued follow-up finish before the stored
            // id is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Long.valueOf(41L), Config.getPushRegisterId());
        } finally {
            AppTestSupport.freshServer();
        }
    }

    @Test
    public void serviceNotAvailableRetriesThroughProcessService() throws Exception {
        // Starting from 30000 ms, one SERVICE_NOT_AVAILABLE error is expected to double the
        // backoff to 60000 ms.
        Config.setGCMBackoffTime(30000);
        deliver(new Intent(REGISTRATION).setClass(RuntimeEnvironment.getApplication(), GCMIntentService.class)
                .putExtra("error", "SERVICE_NOT_AVAILABLE"));

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        AppTestSupport.waitFor(() -> Config.getGCMBackoffTime() == 60000);
        Intent retry = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // An alarm without a PendingIntent becomes an empty intent, whose null action matches
            // nothing.
            Intent saved = alarm.operation == null ? new Intent() : shadowOf(alarm.operation).getSavedIntent();
            if (ProcessService.ACTION_RETRY_GCM.equals(saved.getAction())) {
                // A retry alarm must be a service PendingIntent. If several retry alarms exist,
                // only the last one found is kept for the checks below.
                assertTrue(shadowOf(alarm.operation).isServiceIntent());
                retry = saved;
            }
        }
        assertNotNull(retry);
        assertEquals(Constants.TOKEN, retry.getStringExtra("token"));
        assertEquals(ProcessService.class.getName(), retry.getComponent().getClassName());

        // Running the saved retry intent through ProcessService should start a new REGISTRATION
        // and leave a registration id in the registrar.
        ProcessService process = Robolectric.buildService(ProcessService.class, retry).create().get();
        process.onStartCommand(retry, 0, 1);
        AppTestSupport.waitForStartedService(GCMIntentService.class, REGISTRATION);
        assertFalse(GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void serviceNotAvailableAfterARegistrationStillBacksOff() throws Exception {
        AppTestSupport.bindableRecorder();
        Robolectric.buildActivity(MainActivity.class).setup();
        deliver(AppTestSupport.waitForStartedService(GCMIntentService.class, REGISTRATION));
        AppTestSupport.waitFor(() -> Config.getPushRegisterId() != null);

        // The clock is read before the error so the alarm time can be compared with it. For
        // example, with a default of 3000 ms the backoff becomes 6000 ms and the alarm must fire
        // no sooner than asked + 3000.
        long asked = SystemClock.elapsedRealtime();
        deliver(new Intent(REGISTRATION).setClass(RuntimeEnvironment.getApplication(), GCMIntentService.class)
                .putExtra("error", "SERVICE_NOT_AVAILABLE"));
        AppTestSupport.waitFor(() -> Config.getGCMBackoffTime() == 2 * Config.DEFAULT_GCM_BACKOFF_TIME);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // retryAt stays 0 when no retry alarm exists, which makes the final assertion fail.
        long retryAt = 0;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (ProcessService.ACTION_RETRY_GCM.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                retryAt = alarm.triggerAtTime;
            }
        }
        assertTrue(retryAt >= asked + Config.DEFAULT_GCM_BACKOFF_TIME);
    }

    @Test
    public void retryWithRegistrationButNoServerIdLeavesProcessServiceWorking() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        GCMRegistrar.register(app, Config.getSenderId());
        // The stored version is removed so that the later settings request is seen through
        // Config.getVersion reaching 3.
        Config.getPreferences().edit().remove(Config.VERSION).commit();

        Intent retry = new Intent(app, ProcessService.class).setAction(ProcessService.ACTION_RETRY_GCM)
                .putExtra("token", Constants.TOKEN);
        ProcessService process = Robolectric.buildService(ProcessService.class, retry).create().get();
        // The same ProcessService instance takes the retry (start id 1) and then a settings
        // request (start id 2). The settings arriving shows that the retry did not keep the
        // service from handling later commands.
        process.onStartCommand(retry, 0, 1);
        process.onStartCommand(new Intent(app, ProcessService.class).setAction(ProcessService.ACTION_GET_SETTINGS), 0, 2);

        AppTestSupport.waitFor(() -> Config.getVersion() == 3);
        assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());
    }
}
