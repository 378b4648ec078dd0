/*
 * Stand-in for the map renderer (Google Play services maps, not served here): it draws nothing,
 * and keeps the markers, polylines and camera the app sets so its calls run.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    public static final class Builder {
        private LatLng mTarget;
        private float mZoom;
        private float mBearing;

        public Builder(CameraPosition previous) {
            mTarget = previous.target;
            mZoom = previous.zoom;
            mBearing = previous.bearing;
        }

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder bearing(float bearing) {
            mBearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom, mBearing);
        }
    }
}
