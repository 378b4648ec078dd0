/*
 * Replacement of the log collector app (not served by any registry) that the feedback asks for the
 * device log: it collects what `logcat` gives, where the device lets it run, after the caller's
 * additional info, and hands the text back as the result that the caller asks for.
 */
package com.xtralogic.logcollector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SendLogActivity extends Activity {
    private static final String TAG = "SendLogActivity";
    private static final String EXTRA = "engage.com.xtralogic.logcollector.intent.extra.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String log = request.getStringExtra(EXTRA + "ADDITIONAL_INFO") + collectLog(request.getStringExtra(EXTRA + "FORMAT"));
        if (request.getBooleanExtra(EXTRA + "AS_RESULT", false)) {
            Parcelable data = request.getParcelableExtra(EXTRA + "ADDITIONAL_DATA");
            setResult(RESULT_OK, new Intent(request.getStringExtra(EXTRA + "SEND_INTENT_ACTION"))
                    .putExtra(Intent.EXTRA_TEXT, log).putExtra(EXTRA + "ADDITIONAL_DATA", data));
        }
        finish();
    }

    /** The device log in the given format, or "" where logcat can't be run. */
    private static String collectLog(String format) {
        StringBuilder log = new StringBuilder();
        try {
            Process logcat = new ProcessBuilder("logcat", "-d", "-v", format)
                    .redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "logcat can't be run here", e);
        }
        return log.toString();
    }
}
