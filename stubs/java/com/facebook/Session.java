/*
 * Stand-in for the Facebook sign-in service (not served here): a session opens for the one local
 * account in facebook_account.json (stubs/resources), and the "me" request answers from it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

public class Session {
    private static Session sActiveSession;

    private final JSONObject mAccount;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState = SessionState.CREATED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    Session(JSONObject account) {
        mAccount = account;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI,
            StatusCallback callback) {
        return openActiveSession(activity, fragment, allowLoginUI, callback, null);
    }

    /** Opens a session for the local account and tells the callback on the main thread. */
    public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI,
            StatusCallback callback, List<String> permissions) {
        // This stub ignores allowLoginUI and the permissions and always opens a session for the
        // local account. The SDK asks for the permissions, and without login UI it returns null
        // when no cached token can open a session.
        final Session session = new Session(readAccount());
        sActiveSession = session;
        session.addCallback(callback);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                session.setState(SessionState.OPENED);
            }
        });
        return session;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public SessionState getState() {
        return mState;
    }

    public void close() {
        setState(SessionState.CLOSED);
    }

    public void closeAndClearTokenInformation() {
        close();
        if (sActiveSession == this) {
            sActiveSession = null;
        }
    }

    public String getAccessToken() {
        return mAccount.optString("access_token", null);
    }

    /** The token of the local account lasts a day from now. */
    public Date getExpirationDate() {
        // The date is computed afresh on every call, where the SDK returns the expiry stored with
        // the token.
        return new Date(System.currentTimeMillis() + 24L * 60 * 60 * 1000);
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    /** No login screen is shown by this stand-in, so no result is ever its own. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    JSONObject getAccount() {
        return mAccount;
    }

    private void setState(SessionState state) {
        mState = state;
        for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            callback.call(this, state, null);
        }
    }

    private static JSONObject readAccount() {
        try {
            InputStream in = Session.class.getResourceAsStream("/facebook_account.json");
            try {
                return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("facebook_account.json", e);
        }
    }
}
