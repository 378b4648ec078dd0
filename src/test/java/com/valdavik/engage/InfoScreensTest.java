/*
 * Exercises the agreement, about and FAQ screens under Robolectric, each test starting with the
 * driver account set up and logged in. Tests drive the activities through real clicks and menu
 * items, then idle the main looper or wait with AppTestSupport.waitFor before checking stored
 * preferences, dialog text and WebView contents. The last test routes AsyncTask work through a
 * paused executor so the FAQ feed request can be run after its screen is destroyed.
 */
package com.valdavik.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavik.engage.UbiSettings.Config;
import com.valdavik.engage.fragments.FAQDetailsFragment;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.UbiWebApiConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The EULA, About and FAQ screens. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every screen here opens with the driver account already logged
        // in.
        AppTestSupport.setUpAndLoggedIn(AppTestSupport.DRIVER_ID);
    }

    @Test
    public void eulaAcceptStoresVersionAndDeclineAsksAgain() {
        // Raising the published agreement version to 2 makes any earlier acceptance out of date,
        // which is why the screen is expected to ask again.
        Config.getPreferences().edit().putInt(Config.EULA_VERSION, 2).commit();
        assertFalse(EulaActivity.agreedToLatestEula());
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();

        // Declining does not close the screen; it opens a second dialog whose negative button
        // offers to uninstall and whose positive button accepts after all.
        eula.findViewById(R.id.btnDecline).performClick();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(eula.getString(R.string.eula_decline_message),
                ((TextView) again.findViewById(android.R.id.message)).getText().toString());
        assertEquals(eula.getString(R.string.eula_uninstall), again.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Declining stores nothing, so the agreement still counts as not accepted.
        assertFalse(EulaActivity.agreedToLatestEula());

        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the click finish before the stored
        // version is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EulaActivity.agreedToLatestEula());
        // The stored version must equal the 2 set above; the -1 default would show if nothing had
        // been written.
        assertEquals(2, Config.getPreferences().getInt(Config.EULA_AGREED_VERSION, -1));
        assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
    }

    @Test
    public void agreementFromMenuIsReadOnly() throws Exception {
        // A bindable recorder is set up before MainActivity is built, as in the other main-screen
        // tests.
        AppTestSupport.bindableRecorder();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.string.menu_agreement);
        // The menu only starts the activity, so the test builds the agreement screen itself from
        // the captured intent, keeping its extras.
        Intent asked = AppTestSupport.waitForStartedActivity(EulaActivity.class);

        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, asked).setup().get();
        // Opened from the menu, the agreement is read-only: the accept and decline row is hidden
        // while the text is still shown.
        assertEquals(View.GONE, eula.findViewById(R.id.layoutButtons).getVisibility());
        assertEquals(Config.getEulaText(), ((TextView) eula.findViewById(R.id.tvEulaText)).getText().toString());
    }

    @Test
    public void aboutShowsCompanyAndLoadsTheAboutFeed() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.tvCompanyInfo)).getText().toString().startsWith("Engage"));

        // The about feed is fetched in the background, so the test waits until Config holds it
        // before checking its contents.
        AppTestSupport.waitFor(() -> Config.Rss.getAboutRssFeed() != null);
        assertTrue(Config.Rss.getAboutRssFeed().getRssFeed().contains("scores your driving"));
        WebView page = (WebView) about.findViewById(R.id.webAbout);
        // The page is filled with loadDataWithBaseURL, so the shadow's last data carries the feed
        // text.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("scores your driving"));
    }

    @Test
    public void faqListsQuestionsAndShowsTheTappedAnswer() throws Exception {
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        ListFragment items = (ListFragment) faq.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The list adapter is set only once the FAQ feed has loaded; two entries are expected.
        AppTestSupport.waitFor(() -> items.getListAdapter() != null && items.getListAdapter().getCount() == 2);
        assertEquals("How is my score made?", items.getListAdapter().getItem(0));

        ListView list = items.getListView();
        // Position 1 and id 1 select the second question; getView supplies a row view for the
        // click.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the fragment transaction started by the click now, so the container already holds
        // the details fragment.
        faq.getSupportFragmentManager().executePendingTransactions();

        assertTrue(faq.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FAQDetailsFragment);
        WebView answer = (WebView) faq.findViewById(R.id.webFAQDetails);
        assertTrue(shadowOf(answer).getLastLoadDataWithBaseURL().data.contains("Wi-Fi only"));

        // Back must return the container to the question list.
        faq.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(faq.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ListFragment);
    }

    @Test
    public void leavingTheFaqBeforeItsFeedArrivesLeavesNoReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The FAQ screen's feed request waits until the test runs it.
        PausedExecutorService tasks = new PausedExecutorService();
        // From here, AsyncTask work queues in the paused executor and runs only when the test
        // calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The screen goes through its whole lifecycle to destroy while its feed request is still
        // queued.
        Robolectric.buildActivity(FAQActivity.class).setup().pause().stop().destroy();

        // The request ends after the screen is gone.
        assertTrue(tasks.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> UbiWebApiConstants.ACTION_RSS_COMPLETE.equals(intent.getAction())));
        // The completion broadcast is still sent, yet no receiver for it remains registered after
        // the screen is gone.
        assertTrue(AppTestSupport.receiversFor(UbiWebApiConstants.ACTION_RSS_COMPLETE).isEmpty());
    }
}
