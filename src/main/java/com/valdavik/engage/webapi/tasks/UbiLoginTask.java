/*
 * Runs a username-and-password login on a background thread and reports the outcome as a
 * UbiLoginResults. doInBackground hands the first parameter to logIn, which POSTs the parameters'
 * JSON to a URL read from string resources and parses a 200 reply as a JSON object. A non-200
 * status or any exception instead yields a result built from a localized error string.
 * onPostExecute then broadcasts ACTION_LOGIN_COMPLETE to this app's own package, but only when the
 * task was built with broadcasts turned on.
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
import com.valdavik.engage.webapi.objects.UbiLoginParameters;
import com.valdavik.engage.webapi.objects.UbiLoginResults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UbiLoginTask extends AsyncTask<UbiLoginParameters, Integer, UbiLoginResults>
{
    private static final String TAG = "UbiLoginTask";

    /**
     * Leaves both flags false, so no broadcast is sent and the standard login URL is used.
     */
    public UbiLoginTask(Context context){
        mContext = context;
    }

    public UbiLoginTask(Context context, boolean sendBroadcasts, boolean farmersLogin){
        this(context);
        mSendBroadcasts = sendBroadcasts;
        mFarmersLogin = farmersLogin;
    }

    @Override
    protected UbiLoginResults doInBackground(UbiLoginParameters... params) {
        return logIn(params[0]);
    }

    @Override
    protected void onPostExecute(UbiLoginResults result){
        super.onPostExecute( result );

        // Runs on the main thread after logIn returns; setPackage keeps the broadcast inside this
        // app, and the result travels as an extra whether it holds parsed data or an error
        // message.
        if(mSendBroadcasts)
            mContext.sendBroadcast(new Intent(UbiWebApiConstants.ACTION_LOGIN_COMPLETE).setPackage(mContext.getPackageName()).putExtra(Constants.EXTRA_RESULT, result));
    }

    /*
     * PUBLIC METHODS
     */

    public final AsyncTask<UbiLoginParameters, Integer, UbiLoginResults> execute(String userName, String password) {
        // Goes through plain execute, which from API 11 on queues the task on AsyncTask's single
        // serial thread behind any other task started that way.
        return execute(new UbiLoginParameters(userName, password));
    }

    public final AsyncTask<UbiLoginParameters, Integer, UbiLoginResults> parallelExecute(String userName, String password) {
        return parallelExecute(new UbiLoginParameters(userName, password));
    }

    @SuppressLint("NewApi")
    public final AsyncTask<UbiLoginParameters, Integer, UbiLoginResults> parallelExecute(UbiLoginParameters... params) {
        // executeOnExecutor only exists from API 11, hence the lint suppression; older versions
        // fall back to execute. As with any AsyncTask, one instance can be started only once.
        if (Build.VERSION.SDK_INT >= 11)
            return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            return execute(params);
    }

    /*
     * METHODS
     */

    protected UbiLoginResults logIn(UbiLoginParameters login)
    {
        HttpURLConnection urlConnection = null;
        String strURL = mContext.getString(mFarmersLogin ? R.string.urlLoginFarmers : R.string.urlLogin);
        UbiLoginResults res = null;

        try {
            // This is a process-wide property, so keep-alive stays off for every later
            // HttpURLConnection in the app, not just this request.
            System.setProperty("http.keepAlive", "false");

            // Serialized before connecting so the byte count is known for Content-Length; getBytes
            // uses the platform charset, which is UTF-8 on Android.
            byte[] bytes = login.getJSONObject().toString().getBytes();
            URL url = new URL(strURL);

            urlConnection = (java.net.HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/json, */*");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            urlConnection.connect();

            OutputStream output = urlConnection.getOutputStream();

            // The stream is closed even when write fails; a close failure is only logged, while a
            // write failure reaches the outer catch.
            try
            {
                output.write(bytes);
                output.flush();
            }
            finally
            {
                if(output != null)
                    try
                    {
                        output.close();
                    }
                    catch(IOException ex)
                    {
                        Log.e(TAG, "outputstream", ex);
                    }
            }

            // Blocks until the status line arrives; only exactly 200 counts, so a 201 or 204 also
            // becomes a server_error result and the body is never read.
            int responseCode = urlConnection.getResponseCode();

            if(responseCode != HttpURLConnection.HTTP_OK){
                Log.e(TAG, "login - Response: " + Integer.toString( responseCode ) );
                return new UbiLoginResults(mContext.getString(R.string.server_error));
            }

            StringBuilder builder = new StringBuilder();
            String line;

            InputStream input = urlConnection.getInputStream();

            try
            {
                InputStreamReader inputReader = new InputStreamReader(input);

                try
                {
                    BufferedReader reader = new BufferedReader(inputReader);

                    try
                    {
                        // readLine strips line breaks, which leaves JSON intact because newlines
                        // can only sit between tokens.
                        while ((line = reader.readLine()) != null)
                            builder.append(line);
                    }
                    finally
                    {
                        if (reader != null)
                            try
                            {
                                reader.close();
                            }
                            catch (IOException ex)
                            {
                            }
                    }
                }
                finally
                {
                    if (inputReader != null)
                        try
                        {
                            inputReader.close();
                        }
                        catch (IOException ex)
                        {
                        }
                }
            }
            finally
            {
                if (input != null)
                    try
                    {
                        input.close();
                    }
                    catch (IOException ex)
                    {
                    }
            }

            urlConnection.disconnect();
            // Cleared after disconnecting so the outer finally does not disconnect a second time.
            urlConnection = null;

            // A body that is empty or not a JSON object makes the constructor throw; for example
            // "" gives a JSONException, which the catch below turns into a communication_error
            // result.
            res = new UbiLoginResults( new JSONObject(builder.toString()) );

            return res;
        }catch (Exception e) {
        	Log.e(TAG, "login", e);
            return new UbiLoginResults(mContext.getString(R.string.communication_error));
        }finally{
            if(urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /*
     * DATA
     */

    protected Context mContext;
    protected boolean mSendBroadcasts;
    /**
     * When true, logIn posts to urlLoginFarmers instead of urlLogin.
     */
    protected boolean mFarmersLogin;
}
