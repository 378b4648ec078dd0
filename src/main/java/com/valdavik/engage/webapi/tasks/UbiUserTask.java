/*
 * Fetches the user's details by posting the request parameters as JSON on a background thread and
 * parsing the reply into UbiUserResults. postJSON is the shared HTTP helper, also used by
 * UbiFeedbackTask. getUser maps its three outcomes (a body, null or an exception) to a parsed
 * result, a server error or a communication error. The result is broadcast from onPostExecute only
 * if the constructor turned broadcasts on.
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
import com.valdavik.engage.webapi.objects.UbiApiParameters;
import com.valdavik.engage.webapi.objects.UbiUserResults;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches the logged in user's display name and score. When broadcasts are on, the result goes
 * out as a USER_COMPLETE intent.
 */
public class UbiUserTask extends AsyncTask<UbiApiParameters, Integer, UbiUserResults> {
	private static final String TAG = "UbiUserTask";

	protected Context mContext;
	protected boolean mSendBroadcasts;

	public UbiUserTask(Context context) {
		mContext = context;
	}

	public UbiUserTask(Context context, boolean sendBroadcasts) {
		this(context);
		mSendBroadcasts = sendBroadcasts;
	}

	@Override
	protected UbiUserResults doInBackground(UbiApiParameters... params) {
		return getUser(params[0]);
	}

	@Override
	protected void onPostExecute(UbiUserResults result) {
		super.onPostExecute(result);

		if (mSendBroadcasts)
			mContext.sendBroadcast(new Intent(UbiWebApiConstants.ACTION_USER_COMPLETE).putExtra(Constants.EXTRA_RESULT, result));
	}

	/**
	 * Execute this task in parallel with other tasks, for the stored user.
	 */
	public final AsyncTask<UbiApiParameters, Integer, UbiUserResults> parallelExecute() {
		return parallelExecute(new UbiApiParameters());
	}

	@SuppressLint("NewApi")
	public final AsyncTask<UbiApiParameters, Integer, UbiUserResults> parallelExecute(UbiApiParameters... params) {
		// From API 11 execute is serial, so the thread pool lets this task run alongside others.
		if (Build.VERSION.SDK_INT >= 11)
			return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			return execute(params);
	}

	protected UbiUserResults getUser(UbiApiParameters userParams) {
		try {
			String body = postJSON(mContext.getString(R.string.urlUser), userParams.getJSONObject());
			if (body == null) {
				return new UbiUserResults(mContext.getString(R.string.server_error));
			}
			// A body that is not valid JSON throws here and is reported as a communication error
			// by the catch below.
			return new UbiUserResults(new JSONObject(body));
		} catch (Exception e) {
			Log.e(TAG, "getUser", e);
			return new UbiUserResults(mContext.getString(R.string.communication_error));
		}
	}

	/**
	 * Posts the JSON body and returns the response text, or null when the server answers other
	 * than 200. Connection failures throw.
	 */
	static String postJSON(String strURL, JSONObject json) throws Exception {
		// Sets a process-wide system property on every call, which turns off connection reuse for
		// all HttpURLConnection requests.
		System.setProperty("http.keepAlive", "false");
		// The body is encoded first because fixed-length streaming needs its exact byte count
		// before the output stream is opened.
		byte[] bytes = json.toString().getBytes();
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(strURL).openConnection();
		try {
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept", "application/json, */*");
			urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			urlConnection.setFixedLengthStreamingMode(bytes.length);

			OutputStream output = urlConnection.getOutputStream();
			try {
				output.write(bytes);
			} finally {
				output.close();
			}

			// Reading the code after the body is written completes the request; any code but 200,
			// such as 304 or 500, returns null without reading the body.
			int responseCode = urlConnection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, strURL + " - Response: " + Integer.toString(responseCode));
				return null;
			}

			StringBuilder builder = new StringBuilder();
			// Lines are joined without their line breaks, which leaves a JSON body's meaning
			// unchanged.
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			try {
				String line;
				while ((line = reader.readLine()) != null)
					builder.append(line);
			} finally {
				reader.close();
			}
			return builder.toString();
		} finally {
			// Runs on every path, including a thrown exception or a non-200 return.
			urlConnection.disconnect();
		}
	}
}
