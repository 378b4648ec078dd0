/*
 * Stand-in for the map renderer (Google Play services maps, not served here): it draws nothing,
 * and keeps the markers, polylines and camera the app sets so its calls run.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "Maps are drawn by a local stand-in here; it carries no licence text.";
    }
}
