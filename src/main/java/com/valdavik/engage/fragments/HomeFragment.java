/*
 * Shows the home tab: the user's score as a number and a rotating gauge arrow, and an HTML feed in
 * a WebView, both read from UbiSettings preferences. The view comes from MainActivity and is
 * reused, so it is detached from its parent when the fragment's view is destroyed. New data is
 * fetched by UbiUserTask and UbiRssTask. Each task reports through a broadcast receiver that
 * handles one completion, writes preferences and unregisters itself. A preference listener then
 * redraws the score and the feed. mIsUpdating marks a pending feed fetch, and mCurrentRSSHash
 * records the hash of the feed on screen so identical content is not reloaded.
 */
package com.valdavik.engage.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bw.api.ApiAdapterFactory;
import com.bw.extensions.StringExtensions;
import com.valdavik.engage.Constants;
import com.valdavik.engage.MainActivity;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.UnitConversions;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.UbiWebApiConstants;
import com.valdavik.engage.webapi.objects.UbiRssParameters;
import com.valdavik.engage.webapi.objects.UbiRssResults;
import com.valdavik.engage.webapi.objects.UbiUserResults;
import com.valdavik.engage.webapi.tasks.UbiRssTask;
import com.valdavik.engage.webapi.tasks.UbiUserTask;

import java.util.TimeZone;

public class HomeFragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "HomeFragment";
    /**
     * View supplied by MainActivity.getHomeView; it is kept and used by every helper below,
     * including delayed runnables and broadcast receivers.
     */
    View mView;
    /**
     * Hash of the feed loaded in the WebView; null after the welcome placeholder, which makes the
     * next setupRSS with a stored feed always reload it.
     */
    String mCurrentRSSHash;
    /**
     * Set by getLatestRssFeed and cleared in the feed receiver's finally block, so it spans
     * exactly one pending feed fetch.
     */
    boolean mIsUpdating;

    /**
     * The link handler is installed and the feed loaded with force only when the pair's second
     * value is true; otherwise the view is returned as it stands, keeping its WebView content and
     * client.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        MainActivity mainActivity = (MainActivity)getActivity();
        Pair<View, Boolean> homeViewPair = mainActivity.getHomeView();
        mView = homeViewPair.first;

        if (homeViewPair.second) {
            WebView rssFeedContainer = (WebView) mView.findViewById(R.id.webMessages);

            rssFeedContainer.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links to the portal host switch to tab 3 instead of loading. Any other link,
                    // including one without a host such as mailto:, goes to an external
                    // ACTION_VIEW handler. Returning true keeps the feed WebView from ever
                    // navigating away.
                    if (getString(R.string.urlPortalHostname).equals(Uri.parse(url).getHost())) {
                        // view click - navigate to portal page
                        ((MainActivity) getActivity()).getTabHelper().setSelectedTab(3);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    return true;
                }
            });

            // Forcing skips the hash comparison, so the stored feed is loaded even if
            // mCurrentRSSHash already matches it.
            setupRSS(true);
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered on each resume and removed in onDestroyView; stored values
        // are then pulled once so the view is current without waiting for a change.
        UbiSettings.Config.getPreferences().registerOnSharedPreferenceChangeListener(this);

        setupLayoutFields();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        UbiSettings.Config.getPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // The view is handed back on the next onCreateView, and a view can have only one parent,
        // so it must leave the old container first.
        ViewGroup parentViewGroup = (ViewGroup)mView.getParent();
        if (parentViewGroup != null) {
            parentViewGroup.removeView(mView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mView is null if onCreateView never ran; clearView blanks the feed WebView.
        if(mView != null) {
            WebView rssFeedContainer = (WebView)mView.findViewById(R.id.webMessages);
            rssFeedContainer.clearView();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // While an RSS fetch is pending, feed changes are ignored, since its receiver loads the
        // feed itself. A user_score written meanwhile by the score fetch is still shown.
        if(!mIsUpdating || UbiSettings.Config.USER_SCORE.equals(key)) {

            if (UbiSettings.Config.USER_SCORE.equals(key)) {
                setupScore(false);
            } else if (UbiSettings.Config.Rss.RSS_FEED.equals(key)) {
                setupRSS(false);
            }
        }
    }

    private void setupLayoutFields() {
        // The score may trigger a fetch when none is stored; the feed is not forced, so an
        // unchanged hash leaves the WebView alone.
        setupScore(true);
        setupRSS(false);
    }

    /**
     * The listener passes false, so a null score written by a fetch is drawn as 0 instead of
     * starting another fetch.
     */
    private void setupScore(boolean getLatestOnNull) {
        Integer score = UbiSettings.Config.getUserScore();

        // If no score is stored then get the latest Score for the User
        if(getLatestOnNull && score == null) {
            getLatestScore();
        } else {
            setScore(score);
        }
    }

    private void setupRSS(boolean forceUpdate) {
        UbiRssResults userRssFeed = UbiSettings.Config.Rss.getUserRssFeed();

        // if no feed then add default and get latest feed
        // else if get latest feed if time expired
        if(userRssFeed == null) {
            setRssFeed("<html><body><div style=display:block;text-align:center;color:white;background-color:#ff0000;padding:5px><b>Welcome to Farmers Engage</b><small><small><small><sup>SM</sup></small></small></small></div></body></html>", null);
            getLatestRssFeed();
        } else {
            // With a current hash of "a1" and a stored hash of "a1", nothing reloads; a stored
            // hash of "b2" reloads. The null check comes first so equals is never called on null.
            if(forceUpdate || mCurrentRSSHash == null || !mCurrentRSSHash.equals(userRssFeed.getRssHash())) {
                setRssFeed(userRssFeed.getRssFeed(), userRssFeed.getRssHash());
            }

            // Refetches once the stored fetch time is older than HOUR_TO_MS; for example, a feed
            // saved 90 minutes ago is refreshed whenever it is shown.
            if(System.currentTimeMillis() - UbiSettings.Config.Rss.getUserRssFeedTime() > UnitConversions.Time.HOUR_TO_MS) {
                getLatestRssFeed();
            }
        }
    }

    /**
     * Drawing is posted on MainActivity's handler 100 ms later, so it reads mView at run time, not
     * at call time.
     */
    private void setScore(final Integer score) {
        ((MainActivity)getActivity()).getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final ImageView ivArrow = (ImageView) mView.findViewById(R.id.imageView3);
                final TextView tvScore = (TextView) mView.findViewById(R.id.tvScore);

                // A missing score is drawn as 0, which puts the arrow at the far left.
                int scoreToSet = (score == null) ? 0 : score;

                tvScore.setText(Integer.toString(scoreToSet));

                // map a 0-100 score onto the gauge's -83..83 degree range
                float changeInAngle = 166f * scoreToSet / 100f - 83f;
                // The view's resources, since the fragment may have left its activity by now.
                Bitmap arrowImage = BitmapFactory.decodeResource(mView.getResources(), R.drawable.arrow);
                // Score 0 gives -83 degrees, 50 gives 0 and 100 gives 83. The pivot is the
                // horizontal centre and the bottom edge, measured in the decoded bitmap's pixels.
                RotateAnimation rotate = new RotateAnimation(
                        0,
                        changeInAngle,
                        arrowImage.getWidth() / 2,
                        arrowImage.getHeight());
                rotate.setDuration(3000); //<-change speed here
                // Fill-after keeps the arrow at its final angle when the three-second animation
                // ends, instead of snapping back to zero.
                rotate.setFillAfter(true);
                rotate.setFillEnabled(true);
                ivArrow.startAnimation(rotate);
                // The bitmap was decoded only to read its size, so it is released right away; the
                // animation keeps just the numbers.
                arrowImage.recycle();
            }
        }, 100);
    }

    private void getLatestScore() {
        // The receiver handles a single completion and then unregisters itself from the context
        // it was registered on, which stays valid after the fragment detaches. Errors from
        // unregistering, such as an already removed receiver, are swallowed.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void onReceive(Context context, Intent intent) {
                // Is this the event we are waiting for?
                if (UbiWebApiConstants.ACTION_USER_COMPLETE.equals(intent.getAction())) {
                    UbiUserResults userTaskResults = intent.getExtras().getParcelable(Constants.EXTRA_RESULT);
                    // Preferences are written only for a non-null result with no error message; a
                    // failed fetch leaves the stored values as they were.
                    if (userTaskResults != null && StringExtensions.isNullOrEmpty(userTaskResults.getErrorMsg())) {
                        // save data in preferences
                        SharedPreferences userPref = UbiSettings.Config.getPreferences();
                        SharedPreferences.Editor prefEditor = userPref.edit();

                        String displayNameNew = userTaskResults.getDisplayName();
                        // The score is stored as a string, and a null score stores null.
                        String scoreNew = (userTaskResults.getScore() == null) ? null : userTaskResults.getScore().toString();
                        String displayNameStored = userPref.getString(UbiSettings.Config.USER_DISPLAY_NAME, null);
                        String scoreStored = userPref.getString(UbiSettings.Config.USER_SCORE, null);

                        // Only values that differ from the stored ones are put into the editor.
                        if (displayNameStored == null || !displayNameStored.equals(displayNameNew)) {
                            prefEditor.putString(UbiSettings.Config.USER_DISPLAY_NAME, displayNameNew);
                        }

                        if (scoreStored == null || !scoreStored.equals(scoreNew)) {
                            prefEditor.putString(UbiSettings.Config.USER_SCORE, scoreNew);
                        }

                        // Applying the edit changes user_score, which reaches
                        // onSharedPreferenceChanged and redraws the gauge.
                        ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(prefEditor);

                    }
                }

                // Runs for every broadcast received, so the receiver is removed after its first
                // callback, whatever the result.
                try {
                    context.unregisterReceiver(this);
                } catch (Exception ex) {
                }

            }
        };

        IntentFilter intentFilter = new IntentFilter(UbiWebApiConstants.ACTION_USER_COMPLETE);
        // The receiver is registered before the task starts, so the completion broadcast cannot
        // arrive before anything is listening.
        getActivity().registerReceiver(receiver, intentFilter);
        UbiUserTask userTask = new UbiUserTask(getActivity(), true);
        userTask.parallelExecute();
    }

    private void setRssFeed(String feed, String feedHash) {
        WebView rssFeedContainer = (WebView)mView.findViewById(R.id.webMessages);
        rssFeedContainer.loadDataWithBaseURL("home://rss/", feed, "text/html", null, null);

        mCurrentRSSHash = feedHash;
    }

    private void getLatestRssFeed() {
        // Set before any request starts, so a feed written by this fetch is ignored by the
        // listener and loaded by the receiver below.
        mIsUpdating = true;

        // Every feed refresh also refreshes the score.
        getLatestScore();

        // Sends the stored feed hash, the USER feed type and the zone offset in milliseconds for
        // the current instant, including daylight time; for example, UTC+2 gives 7200000.
        UbiRssParameters rssParam = new UbiRssParameters(UbiSettings.Config.Rss.getUserRssFeedHash(), UbiRssParameters.RSSTypes.USER, TimeZone.getDefault().getOffset(System.currentTimeMillis()));

        BroadcastReceiver rssReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Is this the event we are waiting for?
                if (UbiWebApiConstants.ACTION_RSS_COMPLETE.equals(intent.getAction())) {
                    UbiRssResults rssTaskResults = intent.getExtras().getParcelable(Constants.EXTRA_RESULT);

                    if (rssTaskResults != null) {
                        if (StringExtensions.isNullOrEmpty(rssTaskResults.getErrorMsg())) {
                            //results good set him in the local preferences for the user
                            UbiSettings.Config.Rss.setUserRssFeed(rssTaskResults, true);
                            setRssFeed(rssTaskResults.getRssFeed(), rssTaskResults.getRssHash());
                        } else {
                            //RSS feed had an error
                            Log.e(TAG, "rssReceiver - " + rssTaskResults.getErrorMsg());
                        }
                    } else {
                        //did not get results from server so just reset the timer so to try again at a later time.
                        UbiSettings.Config.Rss.setUserRssFeedTimerToNow();
                    }
                }

                try {
                    context.unregisterReceiver(this);
                } catch (Exception ex) { return; }
                finally {
                    // The finally block clears the flag even when unregistering throws and the
                    // catch returns early.
                    mIsUpdating = false;
                }
            }
        };

        IntentFilter rssIntentFilter = new IntentFilter(UbiWebApiConstants.ACTION_RSS_COMPLETE);
        getActivity().registerReceiver(rssReceiver, rssIntentFilter);
        UbiRssTask rssTask = new UbiRssTask(getActivity(), true);
        rssTask.parallelExecute(rssParam);
    }
}
