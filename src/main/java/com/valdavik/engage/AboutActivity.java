/*
 * Shows the about screen, with address and phone links in the company text and HTML about content
 * in a WebView. The cached about feed is shown at once, or a string resource when nothing is
 * cached, and then a fetch starts with the cached feed hash. A receiver for the RSS-complete
 * action stores a successful result as the new cache, reloads the page and unregisters itself
 * after its first broadcast. Link taps that no installed app can handle are caught in
 * startActivity.
 */
package com.valdavik.engage;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bw.api.ApiAdapter;
import com.bw.api.ApiAdapterFactory;
import com.bw.extensions.StringExtensions;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.UbiWebApiConstants;
import com.valdavik.engage.webapi.objects.UbiRssParameters;
import com.valdavik.engage.webapi.objects.UbiRssResults;
import com.valdavik.engage.webapi.tasks.UbiRssTask;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutActivity extends UbiBaseActivity {
    private static final String TAG = "About";
    public static final int REQUEST_CODE = 12;
    /**
     * Holds the one-shot receiver while it is registered; the receiver and onDestroy both set this
     * to null after unregistering, so onDestroy skips a receiver that already released itself.
     */
    private BroadcastReceiver mRssReceiver;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);

        ApiAdapter api = ApiAdapterFactory.getApiAdapter();
        api.setDisplayHomeAsUpEnabled(this, true);

        TextView tvCompanyInfo = (TextView)this.findViewById(R.id.tvCompanyInfo);

        // Turns a matched address into the query of a geo: link. Line separators become ", " so a
        // multi-line address reads as one line, then the text is URL-encoded as UTF-8, which turns
        // spaces into + signs.
        final Linkify.TransformFilter addressTransform = new Linkify.TransformFilter() {

            @Override
            public String transformUrl(Matcher match, String url) {
                // url will be the matching pattern
                String safeValue = null;
                try {
                    safeValue = URLEncoder.encode(url.replace(Constants.LINE_SEPARATOR, ", "), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    // should never happen as we know our own encodings
                    safeValue = url.replace(Constants.LINE_SEPARATOR, ", ");
                }
                return safeValue;
            }
        };

        // The pattern needs a number, two whitespace-separated words, more text up to a comma,
        // then a comma, a space, a word, a space and a trailing number. Linkify prefixes each
        // encoded match with geo:0,0?q=.
        Linkify.addLinks(tvCompanyInfo,
                Pattern.compile("\\d+\\s\\S+\\s\\S+[^,]+,\\s\\S+\\s\\d+"),
                "geo:0,0?q=", null, addressTransform);

        // Phone numbers use the platform phone pattern with Linkify's stock filters, which drop
        // matches with too few digits and reduce each number to dialable characters before the
        // tel: prefix.
        Linkify.addLinks(tvCompanyInfo, Patterns.PHONE, "tel:",
                Linkify.sPhoneNumberMatchFilter,
                Linkify.sPhoneNumberTransformFilter);

        // Load the about rss feed
        UbiRssResults rssValues = UbiSettings.Config.Rss.getAboutRssFeed();
        // With no cached feed the bundled string resource is shown, so the WebView has content
        // while the fetch below runs.
        if(rssValues == null) {
            loadData(getString(R.string.about_additional_links));
        } else {
            loadData(rssValues.getRssFeed());
        }

        mRssReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(
                    Context context,
                    Intent intent) {
                try {
                    // Only a result whose error message is null or empty replaces the cache and
                    // the page; an error is logged and the current page stays.
                    if(UbiWebApiConstants.ACTION_RSS_COMPLETE.equals(intent.getAction())) {
                        Bundle b = intent.getExtras();
                        UbiRssResults rssResults = b.getParcelable(Constants.EXTRA_RESULT);
                        if(rssResults != null) {
                            if(StringExtensions.isNullOrEmpty(rssResults.getErrorMsg())) {
                                UbiSettings.Config.Rss.setAboutRssFeed(rssResults);
                                loadData(rssResults.getRssFeed());
                            } else {
                                Log.e(TAG, "rssReceiver - " + rssResults.getErrorMsg());
                            }
                        }
                    }
                } finally {
                    // try to unregister receiver so it can get cleaned up
                    try {
                        // This runs for every delivered broadcast, whatever its action or result,
                        // so the receiver handles at most one broadcast. Here this is the receiver
                        // itself, and a failed unregister is ignored.
                        unregisterReceiver(this);
                        mRssReceiver = null;
                    } catch(Exception e) {
                        //no-op
                    }
                }
            }
        };
        // The receiver is registered before the fetch is started, and its filter matches only the
        // RSS-complete action.
        registerReceiver(mRssReceiver,
                new IntentFilter(UbiWebApiConstants.ACTION_RSS_COMPLETE));

        UbiRssTask rssTask = new UbiRssTask(this, true);
        rssTask.execute(new UbiRssParameters(
                UbiSettings.Config.Rss.getAboutRssFeedHash(),
                UbiRssParameters.RSSTypes.ABOUT));
    }

    @Override
    protected void onDestroy() {
        // Leaving before the feed arrives releases the receiver here.
        if(mRssReceiver != null) {
            unregisterReceiver(mRssReceiver);
            mRssReceiver = null;
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // findViewById returns null when the current layout has no btnBack, hence the check before
        // its click listener is cleared.
        View backButton = findViewById(R.id.btnBack);
        if(backButton != null) {
            backButton.setOnClickListener(null);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * @see com.valdavik.engage.UbiBaseActivity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back and the action-bar Up item both end here and report RESULT_OK to any caller waiting
        // for a result.
        setResult(RESULT_OK);
        finish();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id serves as both the item id and its title, so
        // onOptionsItemSelected matches on R.string.menu_legal_notices.
        menu.add(0, R.string.menu_legal_notices, 0, R.string.menu_legal_notices);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == ApiAdapterFactory.getApiAdapter().getActionBarHomeId()){
            // This ID represents the Home or Up button; treat it like Back.
            onBackPressed();
            result = true;
        } else if (item.getItemId() == R.string.menu_legal_notices) {
            AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.menu_legal_notices)
            .setMessage(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this))
            .setPositiveButton(android.R.string.ok, null)
            .show();
            // The message view is looked up after show(), once the dialog has built its views, and
            // the license text is shrunk to 12 sp.
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            textView.setTextSize(12);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void startActivity(Intent intent) {
        // Every startActivity on this activity goes through here, including those fired by the
        // Linkify links, so a link with no handling app does not end in an uncaught exception.
        // Only geo: and tel: data get an explanatory dialog; other schemes are just logged.
        try {
            super.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Missing Activity", e);
            if(intent.getDataString().startsWith("geo:")) {
                new AlertDialog.Builder(this)
                    .setTitle("Missing Maps")
                    .setMessage("Google Maps is not currently installed.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            } else if(intent.getDataString().startsWith("tel:")) {
                new AlertDialog.Builder(this)
                    .setTitle("Missing Telephone")
                    .setMessage("There is no caller currently installed.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            }
        }
    }

    public void loadData(String rssFeed) {
        WebView webAbout = (WebView)this.findViewById(R.id.webAbout);
        webAbout.loadDataWithBaseURL("about://data/", rssFeed,
                "text/html", null, null);
    }
}
