/*
 * Registers or unregisters a push id with the server on a background thread and yields the
 * server's numeric registration id as a Long, or null when anything goes wrong. register POSTs the
 * parameters' JSON and, on a 200 reply, parses the whole body as a decimal number; an empty body,
 * another status or any exception leaves the result null. onPostExecute stores a non-null result
 * in UbiSettings.Config and then, if enabled, broadcasts ACTION_REGISTER_PUSH_COMPLETE carrying
 * the possibly null value. The overloads choose serial or parallel execution and build the
 * parameters from a push id, an optional registration id and an unregister flag.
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
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.UbiWebApiConstants;
import com.valdavik.engage.webapi.objects.UbiRegisterPushParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UbiRegisterPushTask extends AsyncTask<UbiRegisterPushParameters, Integer, Long>
{
    private static final String TAG = "UbiRegisterPushTask";

    /**
     * No broadcast is sent with this constructor, though the result is still stored in settings.
     */
    public UbiRegisterPushTask(Context context){
        mContext = context;
    }

    public UbiRegisterPushTask(Context context, boolean sendBroadcasts){
        this(context);
        mSendBroadcasts = sendBroadcasts;
    }

    @Override
    protected Long doInBackground(UbiRegisterPushParameters... params) {
        // Only the first parameter is used, so callers must pass at least one.
        return register(params[0]);
    }

    @Override
    protected void onPostExecute(Long result){
        super.onPostExecute( result );

        // This runs on every completion, before and regardless of the broadcast flag. A failed
        // call (null) keeps the stored id, since the server still holds that registration.
        if(result != null)
            UbiSettings.Config.setPushRegisterId(result);

        // A Long argument matches putExtra's Serializable overload rather than the long one, so a
        // null result is sent as a null extra and receivers must check for it.
        if(mSendBroadcasts)
            mContext.sendBroadcast(new Intent(UbiWebApiConstants.ACTION_REGISTER_PUSH_COMPLETE).setPackage(mContext.getPackageName()).putExtra(Constants.EXTRA_RESULT, result));
    }

    /*
     * PUBLIC METHODS
     */

    public final AsyncTask<UbiRegisterPushParameters, Integer, Long> execute(String pushId, boolean unRegister) {
        // No registration id is given here; note the parameter constructor takes the push id
        // before the registration id, the reverse of the public overloads' order.
        return execute(new UbiRegisterPushParameters(pushId, unRegister));
    }

    public final AsyncTask<UbiRegisterPushParameters, Integer, Long> execute(Long registerId, String pushId, boolean unRegister) {
        return execute(new UbiRegisterPushParameters(pushId, registerId, unRegister));
    }

    public final AsyncTask<UbiRegisterPushParameters, Integer, Long> parallelExecute(String pushId, boolean unRegister) {
        return parallelExecute(new UbiRegisterPushParameters(pushId, unRegister));
    }

    public final AsyncTask<UbiRegisterPushParameters, Integer, Long> parallelExecute(Long registerId, String pushId, boolean unRegister) {
        return parallelExecute(new UbiRegisterPushParameters(pushId, registerId, unRegister));
    }

    @SuppressLint("NewApi")
    public final AsyncTask<UbiRegisterPushParameters, Integer, Long> parallelExecute(UbiRegisterPushParameters... params) {
        // executeOnExecutor needs API 11, hence the lint suppression; older versions fall back to
        // plain execute.
        if (Build.VERSION.SDK_INT >= 11)
            return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            return execute(params);
    }

    /*
     * METHODS
     */

    protected Long register(UbiRegisterPushParameters param)
    {
        HttpURLConnection urlConnection = null;
        String strURL = mContext.getString(R.string.urlPushRegister);
        // Stays null unless a 200 reply carries a number; null is the failure value that
        // onPostExecute checks.
        Long id = null;

        try {
            // Process-wide: keep-alive is disabled for every later HttpURLConnection in the app.
            System.setProperty("http.keepAlive", "false");

            byte[] bytes = param.getJSONObject().toString().getBytes();
            URL url = new URL(strURL);

            urlConnection = (java.net.HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setRequestMethod("POST");
            // Asks for a text reply because the body is read as a bare number, not JSON.
            urlConnection.setRequestProperty("Accept", "text/html, application/xhtml+xml");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            urlConnection.connect();

            OutputStream output = urlConnection.getOutputStream();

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

            // Only a 200 reply has its body read; every other status goes straight to the default
            // branch.
            switch(responseCode)
            {
                case HttpURLConnection.HTTP_OK:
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
                                // readLine drops line breaks, so a reply of "42" followed by a
                                // newline becomes "42".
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
                    // Nulled so the finally block does not disconnect a second time.
                    urlConnection = null;

                    String strRes = builder.toString();

                    // StringBuilder never yields null, so this only catches a 200 reply with no
                    // text.
                    if(StringExtensions.isNullOrEmpty(strRes))
                        Log.e(TAG, "Invalid response: " + strRes);
                    else
                    {
                        // Parses a signed decimal long, e.g. "42" gives 42L; text such as "42.0"
                        // or a quoted number throws NumberFormatException, which the catch below
                        // turns into a null result.
                        id = Long.parseLong(strRes);
                        // Skips the default branch, so a parsed id is returned without an error
                        // log.
                        break;
                    }

                    // an empty response falls through to the error log below
                default:
                    // Reached for every non-200 status and for an empty 200 body; id remains null
                    // in both cases.
                    Log.e(TAG, "getUser - Response: " + Integer.toString( responseCode ));
                    break;
            }

            return id;
        }catch (Exception e) {
            // Any failure, including a bad URL resource, an IO error or a NumberFormatException,
            // is logged and reported as null rather than thrown.
            Log.e(TAG, "getUser", e);
            return null;
        }finally{
            // Disconnects only when the 200 branch has not already closed the connection.
            if(urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /*
     * DATA
     */

    protected Context mContext;
    /**
     * Set only through the two-argument constructor; false otherwise.
     */
    protected boolean mSendBroadcasts;
}
