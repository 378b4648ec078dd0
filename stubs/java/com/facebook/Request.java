/*
 * Stand-in for the Facebook sign-in service (not served here): a session opens for the one local
 * account in facebook_account.json (stubs/resources), and the "me" request answers from it.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /** Answers with the session's account, or no user when the session is not open. */
    public static Request executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = session.isOpened() ? new AccountUser(session.getAccount()) : null;
                callback.onCompleted(user, new Response());
            }
        });
        return new Request();
    }

    private static class AccountUser implements GraphUser {
        private final JSONObject mAccount;

        AccountUser(JSONObject account) {
            mAccount = account;
        }

        public String getId() {
            return mAccount.optString("id", null);
        }

        public String getFirstName() {
            return mAccount.optString("first_name", null);
        }

        public String getLastName() {
            return mAccount.optString("last_name", null);
        }

        public String getUsername() {
            return mAccount.optString("username", null);
        }

        public String getBirthday() {
            return mAccount.optString("birthday", null);
        }

        public Object getProperty(String name) {
            return mAccount.opt(name);
        }
    }
}
