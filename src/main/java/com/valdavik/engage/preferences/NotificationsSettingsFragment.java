/*
 * Shows notification settings under an action bar switch that turns them all on or off. onCreate
 * places a Switch in the action bar and binds it to NOTIFICATIONS_ENABLE through a
 * PreferenceHeaderEnabler. updateSettings then enables or disables each top-level preference to
 * match. The ringtone summary shows the chosen tone's title or a silent label. It is refreshed
 * from onPreferenceChange and from shared-preference changes. The enabler and the listeners are
 * attached in onResume, and the enabler and the shared-preference listener are detached in
 * onPause.
 */
package com.valdavik.engage.preferences;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.widget.Switch;

import com.bw.extensions.StringExtensions;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.test.R;

@TargetApi(14)
public class NotificationsSettingsFragment extends PreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
	private PreferenceHeaderEnabler mEnabler;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_notifications);
        
        Activity activity = getActivity();
        
        final ActionBar actionbar = activity.getActionBar();
        final Switch actionBarSwitch = new Switch(activity);

        // Both arguments are DISPLAY_SHOW_CUSTOM, so only that flag is turned on and other display
        // options are left unchanged.
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        
        actionbar.setCustomView(actionBarSwitch, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        
        actionbar.setTitle(R.string.settings_header_notifications);
        
        // Must exist before updateSettings, which asks it whether the switch is on.
        mEnabler = new PreferenceHeaderEnabler(activity, UbiSettings.Preferences.NOTIFICATIONS_ENABLE);
        mEnabler.setSwitch(actionBarSwitch);
        
        updateSettings();
        
        SharedPreferences prefs = UbiSettings.Preferences.getPreferences();
        // Called by hand so the ringtone summary is correct before any change arrives.
        onSharedPreferenceChanged(prefs, UbiSettings.Preferences.NOTIFICATIONS_RINGTONE);
    }

	@Override
    public void onResume() {
        super.onResume();
        
        mEnabler.resume();
        
        getPreferenceScreen().getSharedPreferences()
    		.registerOnSharedPreferenceChangeListener(this);
                
        Preference pref = findPreference(UbiSettings.Preferences.NOTIFICATIONS_RINGTONE);
        // Set on each resume. Returning true from onPreferenceChange lets the new value be saved,
        // and the summary shows the choice straight away.
        pref.setOnPreferenceChangeListener(this);
    }
    
	@Override
    public void onPause() {
        super.onPause();
        
        mEnabler.pause();
        
        getPreferenceScreen().getSharedPreferences()
    		.unregisterOnSharedPreferenceChangeListener(this);
    }
	
	public boolean onPreferenceChange(Preference preference, Object newValue) {		
        if(UbiSettings.Preferences.NOTIFICATIONS_RINGTONE.equals(preference.getKey())) {
            updateRingtoneSummary(preference, (String)newValue);
        }
        
        return true;
    }
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {		
        if(UbiSettings.Preferences.NOTIFICATIONS_ENABLE.equals(key)) {
    		updateSettings();
        } else if(UbiSettings.Preferences.NOTIFICATIONS_RINGTONE.equals(key)) {
			String value = sharedPreferences.getString(key, null);
			
			Preference prefRing = findPreference(key);
			updateRingtoneSummary(prefRing, value);
        }
	}
	
	protected void updateRingtoneSummary(Preference ringtonePreference, String preferenceValue) {		
		Ringtone ringtone = null;
		// Null or empty means no tone. A URI that RingtoneManager cannot resolve also leaves
		// ringtone null, so both cases show the silent label.
		if (!StringExtensions.isNullOrEmpty(preferenceValue)) {
            // Get the ringtone title
            ringtone = RingtoneManager.getRingtone(getActivity(), Uri
                    .parse(preferenceValue));
        }
		if (ringtone == null) {
            // Place "Silent" for empty ringtones
            ringtonePreference.setSummary(R.string.silent_ringtone);
        } else {
            String title = ringtone.getTitle(getActivity());

            ringtonePreference.setSummary(title);
        }
	}
	
	protected void updateSettings() {		
		boolean available = mEnabler.isSwitchOn();
		// Counts only the screen's direct children, and each one gets the same enabled state.
		int count = getPreferenceScreen().getPreferenceCount();
		
		 for (int i = 0; i < count; ++i) {
			 Preference pref = getPreferenceScreen().getPreference(i);
			 
			 pref.setEnabled(available);
		 }
	}
}
