/*
 * Stand-in for the map renderer (Google Play services maps, not served here): it draws nothing,
 * and keeps the markers, polylines and camera the app sets so its calls run.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
