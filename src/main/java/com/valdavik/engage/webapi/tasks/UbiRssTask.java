/*
 * Fetches an RSS feed as JSON in the background and, optionally, broadcasts the outcome. A caller
 * builds the task with a Context and starts it through execute or parallelExecute; the convenience
 * overloads wrap a hash and a feed type into UbiRssParameters. doInBackground passes the first
 * parameter to getRssFeed, which POSTs its JSON to the urlRss string resource and turns the reply
 * into UbiRssResults. When mSendBroadcasts is set, onPostExecute sends that result in an
 * ACTION_RSS_COMPLETE intent, including a null result.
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
import com.valdavik.engage.webapi.objects.UbiRssParameters;
import com.valdavik.engage.webapi.objects.UbiRssResults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Task to get RSS results
 */
public class UbiRssTask extends AsyncTask<UbiRssParameters, Integer, UbiRssResults> {
	
	private static final String TAG = "UbiRssTask";
	
	/**
	 * Read on the worker thread for string resources and on the main thread for the broadcast.
	 */
	protected Context mContext = null;
	/**
	 * Off by default; only the two-argument constructor turns it on, and then every completion is
	 * broadcast.
	 */
	protected boolean mSendBroadcasts = false;

	public UbiRssTask(Context context) {
		mContext = context;
	}
	
	public UbiRssTask(Context context, boolean sendBroadcasts) {
		this(context);
        mSendBroadcasts = sendBroadcasts;
	}
	
	/**
	 * Only params[0] is read, so running the task with no parameters throws
	 * ArrayIndexOutOfBoundsException here.
	 */
	@Override
	protected UbiRssResults doInBackground(UbiRssParameters... params) {
		
		// Get the RSS feed
		return getRssFeed(params[0]);
	}
	
	/**
	 * Runs on the main thread after doInBackground; with broadcasts on, a 304 reply is still
	 * broadcast, carrying a null extra.
	 */
	@Override
	protected void onPostExecute(UbiRssResults result) {
		super.onPostExecute(result);
        if(mSendBroadcasts)
    		mContext.sendBroadcast(new Intent(UbiWebApiConstants.ACTION_RSS_COMPLETE).putExtra(Constants.EXTRA_RESULT, result));
	}
	
	/**
	 * Execute this task from the EDT.
	 */
	public final AsyncTask<UbiRssParameters, Integer, UbiRssResults> execute(String rssHash, UbiRssParameters.RSSTypes type) {
		// An AsyncTask instance can run only once, so each call needs a new UbiRssTask.
		return execute(new UbiRssParameters(rssHash, type));
	}
	
	/**
	 * Execute this task in parallel with other tasks.
	 */
	public final AsyncTask<UbiRssParameters, Integer, UbiRssResults> parallelExecute(String rssHash, UbiRssParameters.RSSTypes type) {
		return parallelExecute(new UbiRssParameters(rssHash, type));
	}
	
	/**
	 * Execute this task in parallel with other tasks
	 * @param params Parameters
	 */
	@SuppressLint("NewApi")
	public final AsyncTask<UbiRssParameters, Integer, UbiRssResults> parallelExecute(UbiRssParameters... params) {
		// executeOnExecutor exists only from API 11, which is why the version check and the lint
		// suppression are needed; older releases fall back to plain execute.
		if(Build.VERSION.SDK_INT >= 11)
			return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			return execute(params);
	}
	
	/**
	 * Get RSS feed
	 * @param rss Rss config
	 * @return RSS results, or null if the feed was not modified
	 */
    protected UbiRssResults getRssFeed(UbiRssParameters rss) {

    	HttpURLConnection connection = null;
    	UbiRssResults result = null;
      	String url = mContext.getString(R.string.urlRss);
    	
    	try {
    		// This sets a process-wide system property, so keep-alive is off for every
    		// HttpURLConnection opened afterwards, not only this one.
    		System.setProperty("http.keepAlive", "false");
    		// The body is the JSON text of the parameters, and its byte length feeds the
    		// Content-Length header below.
    		byte[] data = rss.getJSONObject().toString().getBytes();
    		URL wUrl = new URL(url);
    		connection = (HttpURLConnection) wUrl.openConnection();
    		connection.setDoInput(true);
    		connection.setDoOutput(true);
    		connection.setUseCaches(false);
    		// A chunk length of 0 selects the default chunk size, so the body is streamed rather
    		// than buffered whole.
    		connection.setChunkedStreamingMode(0);
    		connection.setRequestMethod("POST");
    		connection.setRequestProperty("Accept", "application/json, */*");
    		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    		connection.setRequestProperty("Content-Length", Integer.toString(data.length));
    		connection.connect();

    		// The body must be fully written and the stream closed before getResponseCode, which
    		// waits for the server's reply.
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
    		// The status picks the outcome: 200 parses the body, 304 yields null, and anything
    		// else becomes a server_error result.
    		int statusCode = connection.getResponseCode();
    		switch(statusCode) {
    		case 200: // OK
    			sBuilder = new StringBuilder();
    			InputStream in = connection.getInputStream();
    			InputStreamReader reader = null;
    			try {
    				reader = new InputStreamReader(in);
    				BufferedReader bufReader = new BufferedReader(reader);
    				try {
    					// readLine drops line terminators, so a reply spread over several lines is
    					// joined into one string before JSON parsing.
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
    			// Clearing connection stops the finally block from disconnecting a second time.
    			connection.disconnect();
    			connection = null;
    			// A body that is not valid JSON throws JSONException, which the outer catch turns
    			// into a communication_error result.
    			return new UbiRssResults(new JSONObject(sBuilder.toString()));

    		case 304: // Not Modified
    			// Returning from inside try still runs the finally block, so the connection is
    			// disconnected.
    			return null;

    		default: // 400 Errors & other
    			Log.e(TAG, "getRssFeed - Response: " + Integer.toString(statusCode));
    			result = new UbiRssResults(mContext.getString(R.string.server_error));
    			break;
    		}
    	} catch (Exception e) {
    		//Default comm error
    		Log.e(TAG, "getRssFeed", e);
    		// Any exception lands here with the communication_error string, whether from a
    		// malformed URL, an I/O failure or bad JSON.
    		result = new UbiRssResults(mContext.getString(R.string.communication_error));
    	} finally {
    		if (connection != null) {
    			connection.disconnect();
    		}
    	}

    	return result;
    }
}
