/*
 * Downloads public keys in the background, stores them in settings when the download succeeds, and
 * can broadcast the result. doInBackground calls getKeys, which POSTs the JSON of a
 * UbiApiParameters to the urlSecurity resource. getKeys wraps either the reply or an error string
 * in UbiPublicKeyResults. Only a result with no error message reaches processResults, which hands
 * it to UbiSettings.Config. Callers can start the task with execute or parallelExecute and, with
 * broadcasts on, receive ACTION_SECURITY_COMPLETE. Alternatively, they call downloadPublicKeys to
 * block until the task finishes.
 */
package com.valdavik.engage.webapi.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.bw.extensions.StringExtensions;
import com.valdavik.engage.Constants;
import com.valdavik.engage.UbiApplication;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.UbiWebApiConstants;
import com.valdavik.engage.webapi.objects.UbiApiParameters;
import com.valdavik.engage.webapi.objects.UbiPublicKeyResults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Task to get Security results
 */
public class UbiSecurityTask extends AsyncTask<UbiApiParameters, Integer, UbiPublicKeyResults> {
	
	private static final String TAG = "UbiSecurityTask";
	
	protected Context mContext = null;
	/**
	 * Off by default, and only the two-argument constructor enables the completion broadcast, so
	 * downloadPublicKeys never broadcasts.
	 */
	protected boolean mSendBroadcasts = false;

	public UbiSecurityTask(Context context) {
		mContext = context;
	}
	
	public UbiSecurityTask(Context context, boolean sendBroadcasts) {
		this(context);
        mSendBroadcasts = sendBroadcasts;
	}
	
	/**
	 * Only params[0] is read; the no-argument execute and parallelExecute overloads supply a
	 * default UbiApiParameters so that one is present.
	 */
	@Override
	protected UbiPublicKeyResults doInBackground(UbiApiParameters... params) {
		
		// Get the public keys
		UbiPublicKeyResults results = getKeys(params[0]);
		// Keys are stored only for a non-null result whose error message is null or empty, and the
		// store runs on the worker thread before onPostExecute.
		if (results != null && StringExtensions.isNullOrEmpty(results.getErrorMsg())) {
			processResults(results);
		}
		
		return results;
	}
	
	/**
	 * Runs on the main thread; the broadcast goes out whether or not keys were stored, so
	 * receivers must check the result themselves.
	 */
	@Override
	protected void onPostExecute(UbiPublicKeyResults result) {
		super.onPostExecute(result);
        if(mSendBroadcasts)
    		mContext.sendBroadcast(new Intent(UbiWebApiConstants.ACTION_SECURITY_COMPLETE).putExtra(Constants.EXTRA_RESULT, result));
	}
		
	/**
	 * <h1>downloadPublicKeys Method</h1>
	 * <hr />
	 * <p>
	 * Synchronously download the public keys
	 * </p>
	 * @return UbiPublicKeyResults
	 */
	public static UbiPublicKeyResults downloadPublicKeys() {
		// Built with the context from UbiApplication and with broadcasts left off.
		UbiSecurityTask task = new UbiSecurityTask(UbiApplication.getAppContext());
		// The request runs on the thread pool, and the get below blocks the calling thread until
		// doInBackground finishes, so a main-thread caller freezes the UI for the whole request.
		task.parallelExecute();
		UbiPublicKeyResults response = null;
		try {
			// An interruption, a cancellation or an exception thrown in doInBackground is
			// swallowed here, and the method then returns null.
			response = task.get();
		} catch (Exception exc) {}
		return response;
	}
	
	/**
	 * Execute this task from the EDT.
	 */
	public final AsyncTask<UbiApiParameters, Integer, UbiPublicKeyResults> execute() {
		// Supplies a default UbiApiParameters so doInBackground always has a first argument.
		return execute(new UbiApiParameters());
	}
	
	/**
	 * Execute this task in parallel with other tasks.
	 */
	public final AsyncTask<UbiApiParameters, Integer, UbiPublicKeyResults> parallelExecute() {
		return parallelExecute(new UbiApiParameters());
	}
	
	/**
	 * Execute this task in parallel with other tasks
	 * @param params Parameters
	 */
	@SuppressLint("NewApi")
	public final AsyncTask<UbiApiParameters, Integer, UbiPublicKeyResults> parallelExecute(UbiApiParameters... params) {
		// executeOnExecutor exists only from API 11, hence the version check and lint suppression;
		// older releases use plain execute.
		if(Build.VERSION.SDK_INT >= 11)
			return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			return execute(params);
	}
	
	/**
	 * Store the downloaded public keys
	 * @param results Public key results to store
	 */
	protected void processResults(UbiPublicKeyResults results) {
		// Protected so a subclass can store the keys somewhere else; it is called only for results
		// without an error message.
		UbiSettings.Config.setPublicKey(results);
	}
	
	/**
	 * Get Security Public keys
	 * @param securityParams Parameters
	 * @return Public key results
	 */
    protected UbiPublicKeyResults getKeys(UbiApiParameters securityParams) {

    	HttpURLConnection connection = null;
    	UbiPublicKeyResults result = null;
      	String url = mContext.getString(R.string.urlSecurity);
    	
    	try {
    		// This sets a process-wide property that turns off keep-alive for every later
    		// HttpURLConnection in the process.
    		System.setProperty("http.keepAlive", "false");
    		// The JSON text of the parameters forms the request body, and its byte length fills
    		// the Content-Length header.
    		byte[] data = securityParams.getJSONObject().toString().getBytes();
    		URL wUrl = new URL(url);
    		connection = (HttpURLConnection) wUrl.openConnection();
    		connection.setDoInput(true);
    		connection.setDoOutput(true);
    		connection.setUseCaches(false);
    		connection.setChunkedStreamingMode(0);
    		connection.setRequestMethod("POST");
    		connection.setRequestProperty("Accept", "application/json, */*");
    		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    		connection.setRequestProperty("Content-Length", Integer.toString(data.length));
    		connection.connect();

    		// The body must be written and the stream closed before getResponseCode, which waits
    		// for the reply.
    		OutputStream out = connection.getOutputStream();
    		try {
    			out.write(data);
    			out.flush();
    		} finally{
    			if(out != null) {
    				try {
    					out.close();
    				} catch (IOException e) {
    					Log.e(TAG, "outputstream", e);
    				}
    			}
    		}

    		StringBuilder sBuilder = null;
    		int statusCode = connection.getResponseCode();
    		// Only 200 counts as success; every other status, 304 included, becomes a server_error
    		// result.
    		switch(statusCode) {
    		case 200: // OK
    			sBuilder = new StringBuilder();
    			InputStream in = connection.getInputStream();
    			InputStreamReader reader = null;
    			try {
    				reader = new InputStreamReader(in);
    				BufferedReader bufReader = new BufferedReader(reader);
    				try {
    					// readLine strips line terminators, so the lines are concatenated into one
    					// JSON string.
    					String next = bufReader.readLine();
    					while (next != null) {
    						sBuilder.append(next);
    						next = bufReader.readLine();
    					}
    				} finally {
    					if (bufReader != null) {
    						try {
    							bufReader.close();
    						} catch (IOException e) {
    						}
    					}
    				}
    			} finally {
    				if (reader != null) {
    					try {
    						reader.close();
    					} catch (IOException e) {
    					}
    				}
    				if(in!=null)
    					try {in.close();}
    					catch (IOException e) {}
    			}
    			// Setting connection to null keeps the finally block from disconnecting again.
    			connection.disconnect();
    			connection = null;
    			// A body that is not valid JSON throws JSONException, which the catch below turns
    			// into a communication_error result.
    			return new UbiPublicKeyResults(new JSONObject(sBuilder.toString()));
    			
    		default: // 400 Errors & other
    			Log.e(TAG, "getUser - Response: " + Integer.toString(statusCode));
    			result = new UbiPublicKeyResults(mContext.getString(R.string.server_error));
    			break;
    		}
    	} catch (Exception e) {
    		//Default comm error
    		Log.e(TAG, "getUser", e);
    		// Any exception ends here, whether from the URL, I/O or JSON parsing, and is reported
    		// with the communication_error string.
    		result = new UbiPublicKeyResults(mContext.getString(R.string.communication_error));
    	} finally {
    		if (connection != null) {
    			connection.disconnect();
    		}
    	}

    	// The 200 path has already returned, so only the error results set above reach this line.
    	return result;
    }
}
