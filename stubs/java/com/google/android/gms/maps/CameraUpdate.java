/*
 * Stand-in for the map renderer (Google Play services maps, not served here): it draws nothing,
 * and keeps the markers, polylines and camera the app sets so its calls run.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }
}
