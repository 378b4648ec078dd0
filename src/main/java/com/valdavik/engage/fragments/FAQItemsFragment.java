/*
 * Shows FAQ questions in a list and hands the chosen answer to the host activity. On each resume
 * it fills the list from the feed cached in UbiSettings, a JSON array of objects with Question and
 * Answer fields; a cache over a day old also triggers a fetch, and with no usable cache a progress
 * dialog is shown while one is fetched. A fetch runs as a UbiRssTask whose completion arrives as a
 * broadcast, handled by a one-shot receiver that stores and shows the new feed.
 */
package com.valdavik.engage.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bw.extensions.StringExtensions;
import com.valdavik.engage.Constants;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.UnitConversions;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.UbiWebApiConstants;
import com.valdavik.engage.webapi.objects.UbiRssParameters;
import com.valdavik.engage.webapi.objects.UbiRssResults;
import com.valdavik.engage.webapi.tasks.UbiRssTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FAQItemsFragment extends ListFragment {
	private static final String TAG = "FAQItemsFragment";
    private static final String sQuestionKey = "Question";
    private static final String sAnswerKey = "Answer";

    /**
     * List positions index into this array, so it has to be replaced together with the adapter, as
     * parseFeed does.
     */
    private JSONArray mFeedItems;
    private ProgressDialog mProgressDialog;
    /**
     * Receiver of the fetch in progress, or null when none is waiting; set by getLatestRssFeed and
     * cleared when it fires or when the fragment detaches.
     */
    private BroadcastReceiver mRssReceiver;

    // Callbacks
    private OnFAQItemSelectedListener mCallback;

    /**
     * Callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface OnFAQItemSelectedListener {
        /**
         * Callback for when an item has been selected.
         */
        void onFAQItemSelected(String answer);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the listener fails here, at attach time, rather than
            // later when an item is clicked.
            mCallback = (OnFAQItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + "must implement OnFAQItemSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        // A feed request still running must not reach a fragment that has left its activity.
        if (mRssReceiver != null) {
            getActivity().unregisterReceiver(mRssReceiver);
            mRssReceiver = null;
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupLayoutFields();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // The position maps straight to the array because parseFeed adds one row per element,
            // in order; a missing Answer field is only logged.
            mCallback.onFAQItemSelected(mFeedItems.getJSONObject(position).getString(sAnswerKey));
        } catch (JSONException jex) {
            Log.e(TAG, "onListItemClick", jex);
        }
        getListView().setItemChecked(position, true);
    }

	private void setupLayoutFields() {
		UbiRssResults rssResults = UbiSettings.Config.Rss.getFAQRssFeed();

		if (rssResults != null) {
            try {
                // The old items stay on screen while a fresh copy is fetched; e.g. a feed cached
                // 25 hours ago shows at once and is replaced when the completion broadcast
                // arrives.
                parseFeed(rssResults.getRssFeed()); // Show the items from the referenced rss feed
                // Refresh the cached feed once it is older than a day
                if (System.currentTimeMillis() - UbiSettings.Config.Rss.getFAQRssFeedTime() > UnitConversions.Time.DAY_TO_MS)
                    getLatestRssFeed();
                return;
            } catch (JSONException jex) {
                Log.e(TAG, "setupLayoutFields", jex);
                // Clearing the results sends a feed that failed to parse down the same path as
                // having no cache at all.
                rssResults = null;
            }
        }

        if (rssResults == null) {
            mProgressDialog = ProgressDialog.show(getActivity(), null, "Retrieving Latest FAQ Items...");
            getLatestRssFeed();
		}
	}

    private void parseFeed(String feed) throws JSONException {
        ArrayList<String> items = new ArrayList<String>();
        // e.g. [{"Question":"Q1","Answer":"A1"}] gives the single row Q1, and clicking it hands A1
        // to the activity.
        mFeedItems = new JSONArray(feed);

        for (int i = 0; i < mFeedItems.length(); ++i)
            items.add(mFeedItems.getJSONObject(i).getString(sQuestionKey));

        setItems(items.toArray(new String[items.size()]));
    }

    private void setItems(String[] items) {
        this.setListAdapter(new ArrayAdapter<String>(this.getActivity(), R.layout.faq_item, items));
    }

    private void getLatestRssFeed() {
        final UbiRssParameters rssParam = new UbiRssParameters(UbiSettings.Config.Rss.getFAQRssFeedHash(), UbiRssParameters.RSSTypes.FAQ);

        // The receiver handles one completion and then unregisters itself, so each fetch registers
        // a fresh one.
        mRssReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (UbiWebApiConstants.ACTION_RSS_COMPLETE.equals(intent.getAction())) {
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    // A null result only calls setFAQRssFeedTimerToNow, and a result with an error
                    // message is logged and leaves the cache untouched.
                    final UbiRssResults results = intent.getExtras().getParcelable(Constants.EXTRA_RESULT);

                    if (results != null) {
                        if (StringExtensions.isNullOrEmpty(results.getErrorMsg())) {
                            UbiSettings.Config.Rss.setFAQRssFeed(results, true);
                            try {
                                parseFeed(results.getRssFeed());    // Show the items from the referenced rss feed
                            } catch (JSONException jex) {
                                Log.e(TAG, "rssReceiver", jex);
                                // A feed that will not parse offers a retry, which shows the
                                // progress dialog again and starts a new fetch.
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("An error occurred trying to retrieve FAQ items, please try again.")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mProgressDialog = ProgressDialog.show(getActivity(), null, "Retrieving Latest FAQ Items...");
                                                getLatestRssFeed();
                                            }
                                        }).show();
                            }
                        } else
                            Log.e(TAG, "rssReceiver - " + results.getErrorMsg());
                    } else
                        UbiSettings.Config.Rss.setFAQRssFeedTimerToNow();
				}
                // Unregistering and clearing the field here keeps onDetach from unregistering a
                // receiver that is already gone.
                getActivity().unregisterReceiver(this);
                mRssReceiver = null;
			}
		};
		
		// Registering before the task starts means a quick completion broadcast cannot be missed.
		getActivity().registerReceiver(mRssReceiver, new IntentFilter(UbiWebApiConstants.ACTION_RSS_COMPLETE));
		
    	final UbiRssTask rssTask = new UbiRssTask(getActivity(), true);
    	rssTask.parallelExecute(rssParam);
	}
}
