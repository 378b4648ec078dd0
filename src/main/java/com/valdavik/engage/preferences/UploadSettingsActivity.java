/*
 * Upload settings screen, hosted as an activity built on the app's base preference activity and
 * filled entirely from the upload preferences XML.
 */
package com.valdavik.engage.preferences;

import android.os.Bundle;

import com.valdavik.engage.UbiBasePreferenceActivity;
import com.valdavik.engage.test.R;

public class UploadSettingsActivity extends UbiBasePreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_upload);
    }
}
