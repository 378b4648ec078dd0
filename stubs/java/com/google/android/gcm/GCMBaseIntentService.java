/*
 * Stand-in for the push service client (not served by any registry). register makes and keeps a
 * registration id on this device and delivers it to <package>.GCMIntentService; no server is used.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/** Hands registration results and messages to the subclass's callbacks. */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            if (intent.hasExtra(GCMConstants.EXTRA_ERROR)) {
                onError(this, intent.getStringExtra(GCMConstants.EXTRA_ERROR));
            } else if (intent.hasExtra(GCMConstants.EXTRA_UNREGISTERED)) {
                onUnregistered(this, intent.getStringExtra(GCMConstants.EXTRA_UNREGISTERED));
            } else {
                onRegistered(this, intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID));
            }
        } else if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            onMessage(this, intent);
        }
    }
}
