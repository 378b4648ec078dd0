/*
 * Stand-in for the push service client (not served by any registry). register makes and keeps a
 * registration id on this device and delivers it to <package>.GCMIntentService; no server is used.
 */
package com.google.android.gcm;

public final class GCMConstants {
    public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private GCMConstants() {
    }
}
