/*
 * Stand-in for the push service client (not served by any registry). register makes and keeps a
 * registration id on this device and delivers it to <package>.GCMIntentService; no server is used.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Every device can take part here. */
    public static void checkDevice(Context context) {
    }

    /** The manifest is not checked here. */
    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = UUID.randomUUID().toString();
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
        deliver(context, GCMConstants.EXTRA_REGISTRATION_ID, registrationId);
    }

    public static void unregister(Context context) {
        String registrationId = getRegistrationId(context);
        getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
        deliver(context, GCMConstants.EXTRA_UNREGISTERED, registrationId);
    }

    /** The kept registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    private static void deliver(Context context, String extra, String value) {
        Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK)
                .setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService")
                .putExtra(extra, value);
        context.startService(intent);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
