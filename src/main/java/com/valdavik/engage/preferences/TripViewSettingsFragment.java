package com.valdavik.engage.preferences;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.valdavik.engage.test.R;

/**
 * Shows the trip view preferences (map, units, theme) under the settings headers.
 */
@TargetApi(11)
public class TripViewSettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_trip_view);
    }
}
