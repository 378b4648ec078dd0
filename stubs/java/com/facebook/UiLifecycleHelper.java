/*
 * Stand-in for the Facebook sign-in service (not served here): a session opens for the one local
 * account in facebook_account.json (stubs/resources), and the "me" request answers from it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Passes the host's lifecycle on to the active session; the stand-in keeps no state of its own. */
public class UiLifecycleHelper {
    private final Activity mActivity;
    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(mCallback);
        }
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(mCallback);
        }
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(mActivity, requestCode, resultCode, data);
        }
    }
}
