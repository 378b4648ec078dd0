/*
 * Stand-in for the map renderer (Google Play services maps, not served here): it draws nothing,
 * and keeps the markers, polylines and camera the app sets so its calls run.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> mPoints;

    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<LatLng>(options.mPoints);
    }
}
