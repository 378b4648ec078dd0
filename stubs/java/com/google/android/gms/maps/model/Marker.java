/*
 * Stand-in for the map renderer (Google Play services maps, not served here): it draws nothing,
 * and keeps the markers, polylines and camera the app sets so its calls run.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng mPosition;

    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }
}
