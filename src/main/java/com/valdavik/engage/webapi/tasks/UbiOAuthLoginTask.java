/*
 * Sends OAuth parameters to the server on a background thread, either to sign in or, when built
 * with linkAccounts, to link an account, and returns a UbiLoginResults. The one linkAccounts flag
 * steers two steps: logIn uses PUT instead of POST, and onPostExecute broadcasts
 * ACTION_LINK_COMPLETE instead of ACTION_LOGIN_COMPLETE. logIn parses a 200 reply as JSON and
 * turns any other status or any exception into a result built from a localized error string. The
 * broadcast is sent only when the three-argument constructor received sendBroadcasts true.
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
import com.valdavik.engage.webapi.objects.UbiLoginResults;
import com.valdavik.engage.webapi.objects.UbiOAuthParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UbiOAuthLoginTask extends AsyncTask<UbiOAuthParameters, Integer, UbiLoginResults>
{
    private static final String TAG = "UbiOAuthLoginTask";

    /**
     * sendBroadcasts stays false with this constructor, so no completion broadcast is sent.
     */
    public UbiOAuthLoginTask(Context context, boolean linkAccounts){
        mContext = context;
        mLinkAccounts = linkAccounts;
    }

    public UbiOAuthLoginTask(Context context, boolean linkAccounts, boolean sendBroadcasts){
        this(context, linkAccounts);

        mSendBroadcasts = sendBroadcasts;
    }

    @Override
    protected UbiLoginResults doInBackground(UbiOAuthParameters... params) {
        // Only params[0] is used, so at least one parameter must be passed.
        return logIn(params[0]);
    }

    @Override
    protected void onPostExecute(UbiLoginResults result){
        super.onPostExecute( result );

        // The action depends only on mLinkAccounts, so receivers of ACTION_LOGIN_COMPLETE get
        // OAuth sign-ins as well as the password logins sent by UbiLoginTask.
        if(mSendBroadcasts)
            mContext.sendBroadcast(new Intent( (mLinkAccounts) ? UbiWebApiConstants.ACTION_LINK_COMPLETE : UbiWebApiConstants.ACTION_LOGIN_COMPLETE ).setPackage(mContext.getPackageName()).putExtra(Constants.EXTRA_RESULT, result));
    }

    /*
     * PUBLIC METHODS
     */

    @SuppressLint("NewApi")
    public final AsyncTask<UbiOAuthParameters, Integer, UbiLoginResults> parallelExecute(UbiOAuthParameters... params) {
        // executeOnExecutor needs API 11, hence the lint suppression; there are no credential
        // overloads here, so callers build UbiOAuthParameters themselves.
        if (Build.VERSION.SDK_INT >= 11)
            return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            return execute(params);
    }

    /*
     * METHODS
     */

    protected UbiLoginResults logIn(UbiOAuthParameters oauth)
    {
        HttpURLConnection urlConnection = null;
        // Sign-in and linking both go to the urlOAuth resource; only the HTTP method differs.
        String strURL = mContext.getString(R.string.urlOAuth);
        UbiLoginResults res = null;

        try {
            // Process-wide property: connection reuse is switched off for every later
            // HttpURLConnection, not just this one.
            System.setProperty("http.keepAlive", "false");

            byte[] bytes = oauth.getJSONObject().toString().getBytes();
            URL url = new URL(strURL);

            urlConnection = (java.net.HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setChunkedStreamingMode(0);
            // Linking sends the same JSON body with PUT, and the reply is handled identically for
            // both methods.
            urlConnection.setRequestMethod( (mLinkAccounts) ? "PUT" : "POST" );
            urlConnection.setRequestProperty("Accept", "application/json, */*");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            // Every request property must be set before connect, since setting one afterwards
            // throws IllegalStateException.
            urlConnection.connect();

            OutputStream output = urlConnection.getOutputStream();

            // The output stream is closed even when write fails; only the close error is logged
            // here, a write error goes to the outer catch.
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

            int responseCode = urlConnection.getResponseCode();

            // Any status other than exactly 200 becomes a server_error result and the body is left
            // unread.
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
                        // Lines are joined without their breaks, which keeps valid JSON valid.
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
            // Nulled so the finally block below does not disconnect again.
            urlConnection = null;

            // An empty or non-object body throws JSONException, which is caught below and reported
            // as communication_error.
            res = new UbiLoginResults( new JSONObject(builder.toString()) );

            return res;
        }catch (Exception e) {
            Log.e(TAG, "login", e);
            return new UbiLoginResults(mContext.getString(R.string.communication_error));
        }finally{
            // Only reached with a live connection on the non-200 return or after an exception.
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
     * Chooses both the HTTP method in logIn and the broadcast action in onPostExecute.
     */
    protected boolean mLinkAccounts;
}
