/*
 * Stand-in for the map renderer (Google Play services maps, not served here): it draws nothing,
 * and keeps the markers, polylines and camera the app sets so its calls run.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> mPoints = new ArrayList<LatLng>();
    int mColor;

    public PolylineOptions add(LatLng... points) {
        mPoints.addAll(Arrays.asList(points));
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }
}
