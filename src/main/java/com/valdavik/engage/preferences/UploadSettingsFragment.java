/*
 * Fragment form of the upload settings screen, inflating the same upload preferences XML;
 * TargetApi(11) marks the fragment API use.
 */
package com.valdavik.engage.preferences;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.valdavik.engage.test.R;

@TargetApi(11)
public class UploadSettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_upload);
    }
}
