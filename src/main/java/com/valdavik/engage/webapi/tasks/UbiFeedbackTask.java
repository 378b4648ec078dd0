/*
 * Posts one feedback message on a background thread through UbiUserTask.postJSON and turns the
 * outcome into an UbiApiResults. The result is empty on success, holds a server error message on a
 * non-200 reply, and holds a communication error message when the request throws. It is broadcast
 * from the main thread only when the two-argument constructor turned broadcasts on.
 */
package com.valdavik.engage.webapi.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.valdavik.engage.Constants;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.UbiWebApiConstants;
import com.valdavik.engage.webapi.objects.UbiApiResults;
import com.valdavik.engage.webapi.objects.UbiFeedbackParameters;

/**
 * Sends one feedback message. The result carries an error message when the server or the
 * connection failed. When broadcasts are on, it goes out as a FEEDBACK_COMPLETE intent.
 */
public class UbiFeedbackTask extends AsyncTask<UbiFeedbackParameters, Integer, UbiApiResults> {
	private static final String TAG = "UbiFeedbackTask";

	protected Context mContext;
	protected boolean mSendBroadcasts;

	public UbiFeedbackTask(Context context) {
		mContext = context;
	}

	public UbiFeedbackTask(Context context, boolean sendBroadcasts) {
		this(context);
		mSendBroadcasts = sendBroadcasts;
	}

	@Override
	protected UbiApiResults doInBackground(UbiFeedbackParameters... params) {
		// Only the first parameter is sent; any others are ignored.
		return sendFeedback(params[0]);
	}

	@Override
	protected void onPostExecute(UbiApiResults result) {
		super.onPostExecute(result);

		if (mSendBroadcasts)
			mContext.sendBroadcast(new Intent(UbiWebApiConstants.ACTION_FEEDBACK_COMPLETE).putExtra(Constants.EXTRA_RESULT, result));
	}

	@SuppressLint("NewApi")
	public final AsyncTask<UbiFeedbackParameters, Integer, UbiApiResults> parallelExecute(UbiFeedbackParameters... params) {
		// From API 11 plain execute runs tasks one after another on a shared serial executor, so
		// the thread pool is used to run alongside other tasks.
		if (Build.VERSION.SDK_INT >= 11)
			return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			return execute(params);
	}

	protected UbiApiResults sendFeedback(UbiFeedbackParameters feedback) {
		try {
			// The response body is not used; only whether the reply was a 200 matters.
			if (UbiUserTask.postJSON(mContext.getString(R.string.urlFeedback), feedback.getJSONObject()) == null) {
				return new UbiApiResults(mContext.getString(R.string.server_error));
			}
			return new UbiApiResults();
		} catch (Exception e) {
			Log.e(TAG, "sendFeedback", e);
			return new UbiApiResults(mContext.getString(R.string.communication_error));
		}
	}
}
