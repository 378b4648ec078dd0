/*
 * Fetches remote configuration with an HTTP POST on a background thread and writes it into shared
 * preferences. doInBackground passes the first parameters object to getSettings, which posts its
 * JSON to the URL held in a string resource and turns a 200 reply into a results object. If that
 * object carries an error text, the text becomes the task result. Otherwise processSettings writes
 * the values through setEditorValues, but only when the server's settings version is newer than
 * the stored one. onPostExecute can broadcast the result, where null means the settings were
 * applied, were not newer, or the server answered 304.
 */
package com.valdavik.engage.webapi.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.bw.api.ApiAdapterFactory;
import com.valdavik.engage.Constants;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.UbiWebApiConstants;
import com.valdavik.engage.webapi.objects.UbiSetting;
import com.valdavik.engage.webapi.objects.UbiSettingsParameters;
import com.valdavik.engage.webapi.objects.UbiSettingsResults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class UbiSettingsTask extends AsyncTask<UbiSettingsParameters, Integer, String> {
	private static final String TAG = "UbiSettingsTask";
	
	protected Context mContext;
	/**
	 * Stays false when the one-argument constructor is used, so nothing is broadcast.
	 */
	protected boolean mSendBroadcasts;
	
	public UbiSettingsTask(Context context) {
		mContext = context;
	}
	
	public UbiSettingsTask(Context context, boolean sendBroadcasts) {
		this(context);
		mSendBroadcasts = sendBroadcasts;
	}
	
	/**
	 * Only element 0 is read, so callers must pass at least one parameters object; the no-argument
	 * execute overloads below supply a default one.
	 */
	@Override
    protected String doInBackground(UbiSettingsParameters... settingsParameters) { 
		//Get settings
		UbiSettingsResults settings = getSettings(settingsParameters[0]);
		
		//check for null
		if(settings != null) {
			//check for error message
			if(settings.getErrorMsg() != null) {
				// An error text from getSettings (server_error or communication_error) becomes the
				// result, and nothing is written to preferences.
				return settings.getErrorMsg();
			} else {
				return processSettings(settings);	
			}
		} else {
			// Null here comes from a 304 reply, which is reported the same way as a successful
			// update.
			return null;
		}
    }
	
	@Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        
        if(mSendBroadcasts) {
        	// Runs on the UI thread once doInBackground returns.
        	mContext.sendBroadcast(new Intent(UbiWebApiConstants.ACTION_SETTINGS_COMPLETE).putExtra(Constants.EXTRA_RESULT, result));
        }
    }
	
	/**
	 * Executes the task with default parameters
	 */
	public final AsyncTask<UbiSettingsParameters, Integer, String> execute() {
		return execute(new UbiSettingsParameters());
	}
	
	/**
	 * Use in order to execute the task in parallel using a ThreadPoolExecutor
	 * The default executor in Android is single threaded
	 * ONLY USE IF YOU DON'T CARE IF THINGS COMPLETE IN ORDER
	 */
	public final AsyncTask<UbiSettingsParameters, Integer, String> parallelExecute() {
		return parallelExecute(new UbiSettingsParameters());
	}
	
	/**
	 * Use in order to execute the task in parallel using a ThreadPoolExecutor
	 * The default executor in Android is single threaded
	 * ONLY USE IF YOU DON'T CARE IF THINGS COMPLETE IN ORDER
	 */
	@SuppressLint("NewApi")
	public final AsyncTask<UbiSettingsParameters, Integer, String> parallelExecute(UbiSettingsParameters... params) {
		// Before Honeycomb this falls back to plain execute.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			return execute(params);
		}
	}
	
	protected UbiSettingsResults getSettings(UbiSettingsParameters settingsParameters) {
		UbiSettingsResults returnSettings = null;
		
		HttpURLConnection urlConnection = null;
        
        try {        				
        	int result = 0;
        	// Sets a JVM-wide system property, so it affects every HttpURLConnection in the
        	// process, not just this request.
        	System.setProperty("http.keepAlive", "false");
        	// getBytes uses the platform default charset, which is UTF-8 on Android and matches
        	// the Content-Type header.
        	byte[] paramBytes = settingsParameters.getJSONObject().toString().getBytes();

			URL url = new URL(mContext.getString(R.string.urlSettings));
			urlConnection = (HttpURLConnection) url.openConnection();
			
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			// A chunk length of 0 selects the default chunk size, so the body is streamed instead
			// of buffered.
			urlConnection.setChunkedStreamingMode(0);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept", "application/json, */*");
			urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			urlConnection.setRequestProperty("Content-Length", Integer.toString(paramBytes.length));

			urlConnection.connect();
			
			// The output stream is closed before getResponseCode so that the request body is
			// complete when the reply is read.
			final OutputStream out = urlConnection.getOutputStream();
			try {
				out.write(paramBytes);
				out.flush();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						Log.e(TAG, "outputstream", e);
					}
				}
			}
			
			// The status code is kept in result so the default branch can log it.
			switch(result = urlConnection.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				StringBuilder sb = new StringBuilder();
				InputStream stream = urlConnection.getInputStream();
				try {
					InputStreamReader reader = new InputStreamReader(stream);
					try {
						BufferedReader br = new BufferedReader(reader);
						try {
							String line;
					        // readLine drops line terminators, so a multi-line JSON reply is
					        // joined into one line; JSON parsing does not need the newlines.
					        while ((line = br.readLine()) != null) {
					            sb.append(line);
					        }
						} finally {
							if(br != null) {
								try {
									br.close();
								} catch(IOException e) {}
							}
						}
					} finally {
						if(reader != null) {
							try {
								reader.close();
							} catch(IOException e) {}
						}
					}
				} finally {
					if(stream != null) {
						try {
							stream.close();
						} catch(IOException e) {}
					}
				}
				
				urlConnection.disconnect();
				// Setting this to null stops the finally block from disconnecting a second time.
				urlConnection = null;
				
				JSONObject jObject = new JSONObject(sb.toString());
				
				returnSettings = new UbiSettingsResults(jObject);
				break;
			// returnSettings stays null here, and doInBackground turns that into a null result.
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				//good
				break;
			default:
				Log.e(TAG, "getSettings - Response: " + Integer.toString(result));
				
				returnSettings = new UbiSettingsResults(mContext.getString(R.string.server_error));
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "getSettings", e);
			
			returnSettings = new UbiSettingsResults(mContext.getString(R.string.communication_error));
		}
        finally
        {
        	if(urlConnection != null) {
                // Closing connection.
        		urlConnection.disconnect();
        	}
        }
		
		return returnSettings;		
	}
	
	@SuppressLint("CommitPrefEdits")
	protected String processSettings(UbiSettingsResults settings) {
		String result = null;
		
		try {
			if(settings != null) {
				if(settings.getSettingsVersion() > UbiSettings.Config.getVersion()) {
					if(!settings.getPreferences().isEmpty()) {
						// User preference values go into a store separate from the config store,
						// and each has its own editor.
						SharedPreferences userPrefs = UbiSettings.Preferences.getPreferences();
						SharedPreferences.Editor editorPrefs = userPrefs.edit();
						
						setEditorValues(editorPrefs, settings.getPreferences());
						
						// The editor is handed to the API adapter to persist instead of being
						// committed here.
						ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editorPrefs);
					}
					
					SharedPreferences sharedPrefs = UbiSettings.Config.getPreferences();
					SharedPreferences.Editor editor = sharedPrefs.edit();
					
					if(!settings.getSettings().isEmpty()) {
						setEditorValues(editor, settings.getSettings());
					}
					// The version is written even when the settings list is empty, so the same
					// version is not processed again.
					editor.putInt(UbiSettings.Config.VERSION, settings.getSettingsVersion());
					
					ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "processSettings", e);
			
			result = "Error updating configuration";
		}
		
		return result;
	}
	
	/**
	 * Maps each setting's type name to a typed put, ignoring case. For example, type "Int32" with
	 * value "42" calls putInt(key, 42), and unknown types are stored as strings. A
	 * NumberFormatException propagates to processSettings.
	 */
	protected void setEditorValues(SharedPreferences.Editor editor, ArrayList<UbiSetting> config) {
		for(UbiSetting setting : config) {
			// Locale.US keeps lowercasing independent of the device locale; under a Turkish
			// locale, "INT" would not become "int".
			String valueType = setting.getValueType().toLowerCase(Locale.US);
			String key = setting.getKey();
			String value = setting.getValue();
			
			if("long".equals(valueType) || "int64".equals(valueType)) {
				editor.putLong(key, Long.parseLong(value));
			} else if("int".equals(valueType) || "integer".equals(valueType) || "int32".equals(valueType) 
					|| "int16".equals(valueType) || "char".equals(valueType) || "byte".equals(valueType)) {
				editor.putInt(key, Integer.parseInt(value));
			} else if("bool".equals(valueType) || "boolean".equals(valueType)) {
				// parseBoolean yields true only for "true" in any case; any other text stores
				// false.
				editor.putBoolean(key, Boolean.parseBoolean(value));
			} else if("float".equals(valueType) || "single".equals(valueType) || "double".equals(valueType)) {
				// SharedPreferences has no double type, so doubles are narrowed to float and can
				// lose precision.
				editor.putFloat(key, Float.parseFloat(value));
			} else if("nil".equals(valueType) || "null".equals(valueType)) {
				// A nil or null type deletes the key instead of storing a value.
				editor.remove(key);
			} else {
				editor.putString(key, value);
			}
		}
	}
}
