/*
 * Keeps a CompoundButton and one boolean preference in step. The button starts from the stored
 * value, or mDefaultValue when the key is absent. Each toggle writes the new state to the key.
 * pause detaches the listener so the button stops writing; resume reattaches it and re-reads the
 * stored value.
 */
package com.valdavik.engage.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.bw.api.ApiAdapterFactory;
import com.valdavik.engage.UbiSettings;

public class PreferenceHeaderEnabler implements
	IPreferenceHeaderCompoundEnabler, CompoundButton.OnCheckedChangeListener {
    /**
     * Returned by isSwitchOn while the key has never been written.
     */
    private boolean mDefaultValue = false;

    private final String mPreferenceKey;
    private CompoundButton mButton;
    protected final Context mContext;

    public PreferenceHeaderEnabler(Context context, String preferenceKey) {
        mContext = context;
        mPreferenceKey = preferenceKey;
    }
    
    public PreferenceHeaderEnabler(Context context, String preferenceKey, boolean defaultValue) {
        this(context, preferenceKey);
        mDefaultValue = defaultValue;
    }

    public PreferenceHeaderEnabler(Context context, String preferenceKey, CompoundButton button) {
        this(context, preferenceKey);
        
        setSwitch(button);
    }
    
    public PreferenceHeaderEnabler(Context context, String preferenceKey, CompoundButton button, boolean defaultValue) {
        this(context, preferenceKey, defaultValue);
        
        setSwitch(button);
    }

    @Override
    public void setSwitch(CompoundButton button) {
        // Rebinding the same button does nothing. A new button must not be null, since it is
        // dereferenced, and the old one loses its listener so it stops writing.
        if (mButton == button) {
            return;
        }
        if (mButton != null) {
        	mButton.setOnCheckedChangeListener(null);
        }
        mButton = button;
        mButton.setOnCheckedChangeListener(this);
        // The listener is attached first, so syncing may fire onCheckedChanged, which writes back
        // the same value just read.
        mButton.setChecked(isSwitchOn());
    }

    @Override
    public boolean isSwitchOn() {        
    	return UbiSettings.Preferences.getPreferences().getBoolean(mPreferenceKey, mDefaultValue);
    }

    @Override
    public void resume() {
    	if(mButton != null) {
    		mButton.setOnCheckedChangeListener(this);
       	    mButton.setChecked(isSwitchOn());
    	}
    }

    @Override
    public void pause() {
    	if(mButton != null) {
    		mButton.setOnCheckedChangeListener(null);
    	}
    }

    @SuppressLint("CommitPrefEdits") 
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	SharedPreferences prefs = UbiSettings.Preferences.getPreferences();
    	SharedPreferences.Editor editor = prefs.edit();
    	
        editor.putBoolean(mPreferenceKey, isChecked);
                
       	// Nothing is saved here directly; the editor holding the new value goes to the adapter's
       	// applyPreferenceChanges.
       	ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
    }
}
