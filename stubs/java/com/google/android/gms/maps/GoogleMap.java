/*
 * Stand-in for the map renderer (Google Play services maps, not served here): it draws nothing,
 * and keeps the markers, polylines and camera the app sets so its calls run.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0, 0);
    private int mMapType = MAP_TYPE_NORMAL;

    public void setMapType(int type) {
        mMapType = type;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    public void animateCamera(CameraUpdate update) {
        mCamera = update.mPosition;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }
}
