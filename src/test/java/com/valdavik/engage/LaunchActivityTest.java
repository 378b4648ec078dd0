/*
 * Follows the launch screen through a first start: lock screen, settings download, agreement,
 * login and main screen, plus retry after a failed download and an app-scheme link. LaunchActivity
 * only starts the next screen, so each step waits for the started intent and then either builds
 * that activity or hands LaunchActivity its result by calling onActivityResult directly.
 */
package com.valdavik.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.valdavik.engage.UbiSettings.Config;
import com.valdavik.engage.login.LoginActivity;
import com.valdavik.engage.test.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void newInstallShowsLockFirst() throws Exception {
        // With no prior setup, the first screen LaunchActivity starts is the lock screen.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        AppTestSupport.waitForStartedActivity(LockActivity.class);
    }

    @Test
    public void startDownloadsSettingsThenEulaThenLoginThenMain() throws Exception {
        AppTestSupport.behindLock();
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();

        // Version 3 together with a stored modulus shows the downloaded settings have been saved;
        // only then is the agreement started.
        AppTestSupport.waitFor(() -> Config.getVersion() == 3 && Config.getPreferences().getString(Config.MODULUS, null) != null);
        AppTestSupport.waitForStartedActivity(EulaActivity.class);
        assertNotNull(UbiApplication.getDaoSession().getTripDetailsDao());

        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        eula.findViewById(com.valdavik.engage.test.R.id.btnAccept).performClick();
        assertTrue(EulaActivity.agreedToLatestEula());
        // The agreement's OK result is handed to LaunchActivity by hand, with request code 99; it
        // then starts login.
        launch.get().onActivityResult(99, android.app.Activity.RESULT_OK, null);
        AppTestSupport.waitForStartedActivity(LoginActivity.class);

        // The user is logged in first, so the login result below finds a signed-in driver and
        // moves on to the main screen.
        Config.logIn(AppTestSupport.DRIVER_ID);
        launch.get().onActivityResult(12, android.app.Activity.RESULT_OK, null);
        AppTestSupport.waitForStartedActivity(MainActivity.class);
        assertTrue(Config.getFirstSetupComplete());
    }

    @Test
    public void settingsDownloadErrorIsShownAndRetried() throws Exception {
        AppTestSupport.behindLock();
        // With the server stopped, the settings download fails and an error dialog appears.
        AppTestSupport.server().stop();
        try {
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
            AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(launch.getString(R.string.communication_error),
                    ((TextView) error.findViewById(android.R.id.message)).getText().toString());

            // A fresh server is started before pressing retry, so the second attempt can succeed.
            AppTestSupport.freshServer();
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppTestSupport.waitFor(() -> Config.getVersion() == 3);
        } finally {
            // Restarting in finally leaves later tests a running server even when an assertion
            // above fails.
            AppTestSupport.freshServer();
        }
    }

    @Test
    public void appSchemeLinkOnLoggedOutInstallLogsInAndGoesToMain() throws Exception {
        AppTestSupport.setUpAndLoggedIn(AppTestSupport.DRIVER_ID);
        // Setup then log out gives an installed app with no user signed in.
        Config.logOut();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("engage://" + AppTestSupport.FARMER_ID));
        Robolectric.buildActivity(LaunchActivity.class, link).setup();
        // The user id is taken from the link's host part, and login has happened before setup
        // returns.
        assertEquals(AppTestSupport.FARMER_ID, Config.getUserId());

        Intent main = AppTestSupport.waitForStartedActivity(MainActivity.class);
        AppTestSupport.bindableRecorder();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // Once the main screen runs, it fetches the linked user's name and score.
        AppTestSupport.waitFor(() -> "Pat Farmer".equals(Config.getUserDisplayName())
                && Integer.valueOf(91).equals(Config.getUserScore()));
    }
}
