/*
 * Drives the login screen under Robolectric from button click to stored result. Each test picks a
 * login kind, then either submits typed credentials or starts the Facebook or web-registration
 * flow, and waits until the activity finishes or a dialog appears. Outcomes are read from Config's
 * stored user id, name and score, from the latest toast, and from the latest AlertDialog's message
 * or title. For registration, the form is posted over HTTP outside the WebView, and the server's
 * redirect is handed back to the page's WebViewClient. setUp prepares the server and lock state
 * before the activity exists.
 */
package com.valdavik.engage.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.valdavik.engage.AppTestSupport;
import com.valdavik.engage.UbiSettings.Config;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.UbiWebApiConstants;
import com.valdavik.engage.webapi.objects.UbiOAuthParameters;
import com.valdavik.engage.webapi.tasks.UbiOAuthLoginTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Built anew in setUp for each test, so no activity state carries from one test to the next.
     */
    private LoginActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Both AppTestSupport calls come before buildActivity, so the activity's own setup already
        // sees their state.
        AppTestSupport.freshServer();
        AppTestSupport.behindLock();
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Idling the main looper runs whatever the click posted, so callers can read views and dialogs
     * straight after.
     */
    private void choose(int buttonId) {
        mActivity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Does not idle the looper. Tests that expect a network result wait with
     * AppTestSupport.waitFor. emptyFieldsAskForThem reads the dialog right after, so a validation
     * dialog must appear during the click itself.
     */
    private void logIn(String user, String password) {
        ((EditText) mActivity.findViewById(R.id.etUsername)).setText(user);
        ((EditText) mActivity.findViewById(R.id.etPassword)).setText(password);
        mActivity.findViewById(R.id.btnLogin).performClick();
    }

    /** The login screen's receivers take only this app's own broadcasts. */
    private static void assertLoginReceiversNotExported() {
        // Receivers for both actions go into one list. Each must carry RECEIVER_NOT_EXPORTED.
        List<ShadowApplication.Wrapper> found = AppTestSupport.receiversFor(UbiWebApiConstants.ACTION_LOGIN_COMPLETE);
        found.addAll(AppTestSupport.receiversFor(UbiWebApiConstants.ACTION_USER_COMPLETE));
        for (ShadowApplication.Wrapper wrapper : found) {
            assertTrue((wrapper.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
        }
        // Checked after the loop, because an empty list would pass the loop unnoticed. The count
        // must be exactly two across both actions.
        assertEquals(2, found.size());
    }

    /**
     * If no dialog was shown, the cast yields null and findViewById throws. The wait in
     * wrongPasswordShowsServerMessageAndStaysLoggedOut therefore tests instanceof before calling
     * this.
     */
    private static String latestDialogText(int id) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void emailLoginFetchesUserStoresScoreAndWelcomes() throws Exception {
        choose(R.id.btnNonFarmers);
        // Checked after choosing a login kind, by which point both receivers are expected to be
        // registered.
        assertLoginReceiversNotExported();
        logIn("driver@example.com", "secret1");

        // The activity finishing is the sign that login and the user fetch are done; only then are
        // the stored values read.
        AppTestSupport.waitFor(() -> mActivity.isFinishing());
        assertEquals(AppTestSupport.DRIVER_ID, Config.getUserId());
        assertEquals("Sam Driver", Config.getUserDisplayName());
        assertEquals(Integer.valueOf(82), Config.getUserScore());
        assertEquals("Welcome Sam Driver", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFieldsAskForThem() {
        choose(R.id.btnNonFarmers);
        logIn("", "secret1");
        // Each missing field shows its own string resource as the dialog message. Since no login
        // is attempted, isLoggedIn stays false.
        assertEquals(mActivity.getString(R.string.login_email_required), latestDialogText(android.R.id.message));
        logIn("driver@example.com", "");
        assertEquals(mActivity.getString(R.string.login_password_required), latestDialogText(android.R.id.message));
        assertFalse(Config.isLoggedIn());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStaysLoggedOut() throws Exception {
        choose(R.id.btnFarmers);
        assertLoginReceiversNotExported();
        logIn("farmer", "nope");

        // The progress dialog is an AlertDialog too: the wait is for the error message itself.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && ShadowAlertDialog.getLatestDialog().isShowing()
                && "Invalid username or password.".equals(latestDialogText(android.R.id.message)));
        assertFalse(Config.isLoggedIn());
    }

    @Test
    public void customerLoginOfNonCustomerShowsCode12Dialog() throws Exception {
        choose(R.id.btnFarmers);
        logIn("driver@example.com", "secret1");

        // The Farmers login kind with the non-farmer account is expected to end in the dialog with
        // this title.
        String title = mActivity.getString(R.string.farmers_login_css_no_connection_title);
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null
                && title.equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString()));
        // Read after the wait: the activity must still be open once that dialog is up.
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void unlinkedFacebookAsksToRegisterAndRegistrationLogsIn() throws Exception {
        choose(R.id.btnNonFarmers);
        // Not idled here; the no-connection dialog is awaited with waitFor instead.
        mActivity.findViewById(R.id.fbAuthButton).performClick();

        String title = mActivity.getString(R.string.ubi_login_facebook_no_connection_title);
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null
                && title.equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString()));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the positive button opens the registration dialog. Idling lets it show before
        // ShadowDialog.getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog register = ShadowDialog.getLatestDialog();
        assertTrue(register instanceof WebRegisterDialog);
        WebView page = findWebView(register.getWindow().getDecorView());
        String url = shadowOf(page).getLastLoadedUrl();
        // The page URL's "data" query parameter is sent back in the form post. If the parameter is
        // absent this is null, and submitRegistration then sends an empty value.
        String data = android.net.Uri.parse(url).getQueryParameter("data");

        // The page's form, as the browser submits it: the server answers with the app scheme.
        String redirect = submitRegistration("New Driver", "new@example.com", "pw", data);
        // Handing the Location to the page's WebViewClient as a navigation is how the app receives
        // the server's answer.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);

        AppTestSupport.waitFor(() -> mActivity.isFinishing());
        assertFalse(register.isShowing());
        assertEquals(android.net.Uri.parse(redirect).getHost(), Config.getUserId());
        assertEquals("New Driver", Config.getUserDisplayName());
    }

    @Test
    public void unknownUserFromRegistrationShowsServerErrorAndLogsOut() throws Exception {
        choose(R.id.btnNonFarmers);
        // The Register button opens the web page directly, without the Facebook dialog first.
        mActivity.findViewById(R.id.btnRegister).performClick();
        WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());

        // Skips the form and navigates straight to an app-scheme URL. Its host is an id the test
        // expects the server not to know, so the result should be server_error, no login and an
        // open activity.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "engage://0b7f3c1e-0000-4000-8000-000000000000");

        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && mActivity.getString(R.string.server_error).equals(latestDialogText(android.R.id.message)));
        assertFalse(Config.isLoggedIn());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void linkedFacebookLogsInAndFetchesUser() throws Exception {
        // Links a Facebook identity to the farmer account by running the OAuth task while logged
        // in. get() blocks until it ends, and then logging out means the later click must log in
        // through that link.
        Config.logIn(AppTestSupport.FARMER_ID);
        UbiOAuthParameters link = new UbiOAuthParameters("100000000000001", "local-test-token");
        new UbiOAuthLoginTask(mActivity, true).parallelExecute(link).get();
        Config.logOut();

        choose(R.id.btnFarmers);
        mActivity.findViewById(R.id.fbAuthButton).performClick();

        AppTestSupport.waitFor(() -> mActivity.isFinishing());
        assertEquals(AppTestSupport.FARMER_ID, Config.getUserId());
        assertEquals("Pat Farmer", Config.getUserDisplayName());
    }

    /**
     * Depth-first search through child order that returns the first WebView found. It returns null
     * if there is none, and the callers' shadowOf(page) would then fail.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Posts the registration form the way a browser would and returns the 302's Location header.
     * It fails the test on any other status.
     */
    private static String submitRegistration(String name, String login, String password, String data) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089/portal/register").openConnection();
        // Redirects are not followed, so the 302 itself and its Location header stay readable.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Name, login and data are URL-encoded as UTF-8, and data falls back to an empty string
        // when null.
        String form = "DisplayName=" + URLEncoder.encode(name, "UTF-8") + "&Login=" + URLEncoder.encode(login, "UTF-8")
                + "&Password=" + password + "&data=" + URLEncoder.encode(data == null ? "" : data, "UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }
}
