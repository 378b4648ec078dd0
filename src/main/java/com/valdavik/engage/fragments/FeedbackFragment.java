/*
 * Runs the feedback form: a category, a message and a choice to attach a device log. Without the
 * log, Send starts a UbiFeedbackTask at once, clears the form and returns to the first tab. With
 * the log, the request goes to an external activity along with the feedback parameters, and its
 * reply, arriving as an ACTION_SEND_FEEDBACK broadcast or as the activity result for request
 * 30485, is handed to feedbackReceiver, which adds the log text and sends.
 */
package com.valdavik.engage.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.valdavik.engage.Constants;
import com.valdavik.engage.MainActivity;
import com.valdavik.engage.UbiApplication;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.objects.UbiFeedbackParameters;
import com.valdavik.engage.webapi.tasks.UbiFeedbackTask;

public class FeedbackFragment extends Fragment {
	private static final String TAG = "FeedbackFragment";
	FeedbackClickListener mClickListener;
	View mView;
	/**
	 * Set by feedbackReceiver after sending; the next onResume moves to tab 0 and resets it.
	 */
	boolean goHome;
	ProgressDialog mProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is owned by MainActivity rather than inflated here, so each new view instance
		// of this fragment reuses the same one.
		mView = ((MainActivity) getActivity()).getFeedbackView().first;
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (goHome) {
			goHome = false;
			((MainActivity) getActivity()).getTabHelper().setSelectedTab(0);
		}
		// The receiver and click listener exist only while resumed; onPause removes both and hides
		// the keyboard.
		getActivity().registerReceiver(feedbackReceiver,
				new IntentFilter(Constants.ACTION_SEND_FEEDBACK));
		mClickListener = new FeedbackClickListener();
		mView.findViewById(R.id.btnSend).setOnClickListener(mClickListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
		getActivity().unregisterReceiver(feedbackReceiver);
		mView.findViewById(R.id.btnSend).setOnClickListener(null);
		mClickListener = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A view can have only one parent, so detaching it lets the shared view be returned again
		// by the next onCreateView.
		ViewGroup parentViewGroup = (ViewGroup) mView.getParent();
		if (parentViewGroup != null)
			parentViewGroup.removeView(mView);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 30485:
			// The reply to the log request goes through the same receiver as the broadcast;
			// resultCode is not checked, and a null data intent only ends in the receiver's logged
			// exception.
			feedbackReceiver.onReceive(getActivity(), data);
			break;
		}
	}

	private class FeedbackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			try {
				switch (view.getId()) {
				case R.id.btnSend:
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
					int categoryPos = ((Spinner) mView
							.findViewById(R.id.spnrCategory))
							.getSelectedItemPosition();
					String message = ((EditText) mView
							.findViewById(R.id.etFeedback)).getText()
							.toString().trim();
					boolean sendLogs = ((CheckBox) mView
							.findViewById(R.id.chkSendLog)).isChecked();
					// The spinner position indexes feedbackTypeValues, so its entries must line up
					// with the spinner's items; e.g. position 2 sends the third value.
					UbiFeedbackParameters feedback = new UbiFeedbackParameters(
							getActivity().getResources().getIntArray(
									R.array.feedbackTypeValues)[categoryPos],
							message, null);
					// The feedback object rides along as a parcelable extra, and feedbackReceiver
					// reads it back from the reply under the same key.
					if (sendLogs) {
						// send logs
						Intent intent = new Intent(
								"engage.com.xtralogic.logcollector.intent.action.SEND_LOG");

						intent.putExtra(
								"engage.com.xtralogic.logcollector.intent.extra.AS_RESULT",
								true);

						intent.putExtra(
								"engage.com.xtralogic.logcollector.intent.extra.SEND_INTENT_ACTION",
								Constants.ACTION_SEND_FEEDBACK);

						intent.putExtra(
								"engage.com.xtralogic.logcollector.intent.extra.ADDITIONAL_INFO",
								"Additonal info: \n"
										+ UbiApplication
												.collectAdditionalInfo() + "\n");

						// Log format
						intent.putExtra(
								"engage.com.xtralogic.logcollector.intent.extra.FORMAT",
								"time");
						intent.putExtra("engage.com.xtralogic.logcollector.intent.extra.ADDITIONAL_DATA", feedback);

						// The form is not cleared and the tab not changed here; that waits for the
						// reply to reach feedbackReceiver.
						startActivityForResult(intent, 30485);
						
					} else {
						// send feedback
						feedback.setLogData(UbiApplication.collectAdditionalInfo());

						UbiFeedbackTask feedbackTask = new UbiFeedbackTask(
								getActivity());
						feedbackTask.parallelExecute(feedback);

						((MainActivity) getActivity())
								.postToHandler(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(getActivity(),
												"Sending Feedback",
												Toast.LENGTH_LONG).show();
									}
								});
						clear();
						((MainActivity) getActivity()).getTabHelper()
								.setSelectedTab(0);
					}
					break;
				}
			} catch (Exception e) {
				// Any failure, such as a missing view or a category position outside the values
				// array, is only logged.
				Log.e(TAG, "onClick", e);
			}
		}
	}

	private void clear() {
		((EditText) mView.findViewById(R.id.etFeedback)).setText(null);
		((CheckBox) mView.findViewById(R.id.chkSendLog)).setChecked(true);
		((Spinner) mView.findViewById(R.id.spnrCategory)).setSelection(0);
	}

	private final BroadcastReceiver feedbackReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (Constants.ACTION_SEND_FEEDBACK.equals(intent.getAction())) {
					final UbiFeedbackParameters feedback = intent
							.getParcelableExtra("engage.com.xtralogic.logcollector.intent.extra.ADDITIONAL_DATA");
					// A reply without the feedback parcel sends nothing but still clears the form,
					// and since goHome stays false the tab does not change.
					if (feedback != null) {
						// EXTRA_TEXT carries the collected log, which replaces the log data the
						// parcel arrived with.
						feedback.setLogData(intent.getStringExtra(Intent.EXTRA_TEXT));

						UbiFeedbackTask feedbackTask = new UbiFeedbackTask(
								getActivity());
						feedbackTask.parallelExecute(feedback);

						((MainActivity) getActivity())
								.postToHandler(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(getActivity(),
												"Sending Feedback",
												Toast.LENGTH_LONG).show();
									}
								});
						goHome = true;
					}
					clear();
				}
			} catch (Exception e) {
				Log.e(TAG, "onReceive", e);
			}
		}
	};
}
