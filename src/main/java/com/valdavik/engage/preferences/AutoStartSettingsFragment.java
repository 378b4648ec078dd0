/*
 * Fragment version of the auto-start settings screen, built from the same preference XML. It also
 * lists paired hands-free and headset devices by address and summarizes the selection. Toggles of
 * the enable or GPS keys are forwarded to TripStarterService through the host activity. The change
 * listener lives only from onResume to onPause, so onCreate invokes it once itself so the summary
 * appears at once. The summary logic also treats a single empty stored entry as no selection.
 */
package com.valdavik.engage.preferences;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.bw.api.ApiAdapter;
import com.bw.api.ApiAdapterFactory;
import com.bw.extensions.StringExtensions;
import com.valdavik.engage.Constants;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.starter.TripStarterService;
import com.valdavik.engage.test.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

@TargetApi(14)
public class AutoStartSettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "AutoStartSettingsFragment";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the hierarchy that setupHandsfreeList searches for the hands-free list, so it
        // has to run first.
        addPreferencesFromResource(R.xml.preference_auto_start);
        setupHandsfreeList();
        
        SharedPreferences prefs = UbiSettings.Preferences.getPreferences();
        // Seeds the summary from the stored selection, since the listener reports only later
        // changes.
        onSharedPreferenceChanged(prefs, UbiSettings.Preferences.AUTO_START_HANDSFREE);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Rebuilding on resume picks up devices paired while the fragment was in the background.
    	setupHandsfreeList();
    	
    	getPreferenceScreen().getSharedPreferences()
    		.registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	getPreferenceScreen().getSharedPreferences()
    		.unregisterOnSharedPreferenceChangeListener(this);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(UbiSettings.Preferences.AUTO_START_HANDSFREE.equals(key)) {
			Preference handsFree = findPreference(key);
			
			String[] adds = ListPreferenceMultiSelect.parseStoredValue(
				sharedPreferences.getString(key, null), null);
						
			// A lone empty entry counts as nothing selected. One address shows its device name, or
			// 'Unknown Device - ' and the address when it is not among current hands-free
			// pairings. Two or more give a count such as '2 Devices'.
			if(adds == null || adds.length == 0 || (adds.length == 1 && StringExtensions.isNullOrEmpty(adds[0]))) {
				handsFree.setSummary("No Selected Device(s)");
			} else if(adds.length == 1) {
				Hashtable<String, String> devices = getPairedHandsfreeDevices();
				
				if(devices == null || !devices.containsKey(adds[0])) {
					handsFree.setSummary(String.format("Unknown Device - %s", adds[0]));
				} else {
					handsFree.setSummary(devices.get(adds[0]));
				}
				
			} else {
				handsFree.setSummary(String.format("%d Devices", adds.length));
			}
		} else if(UbiSettings.Preferences.AUTO_START_ENABLE.equals(key) ||
			UbiSettings.Preferences.AUTO_START_GPS_ENABLE.equals(key)) {
			
			// A fragment cannot start services itself, so the host activity does it. The extra is
			// the current GPS auto-start value read through autostartGPSEnabled(false).
			getActivity().startService(new Intent(getActivity(), TripStarterService.class)
				.setAction(TripStarterService.ACTION_ENABLE_LOCATION_CHANGE)
				.putExtra(Constants.EXTRA_VALUE, 
					UbiSettings.Preferences.autostartGPSEnabled(false)));
		}
	}
	
	/**
	 * Keeps bonded devices whose class is hands-free or wearable headset, keyed by address. A name
	 * that comes back null becomes 'Unknown'. With no adapter or no match the table is empty
	 * rather than null.
	 */
	public Hashtable<String, String> getPairedHandsfreeDevices() {
		Hashtable<String, String> hshTable = new Hashtable<String, String>();
		
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter != null) {
				
			ArrayList<Integer> handsFree = new ArrayList<Integer>();
			handsFree.add(BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
			handsFree.add(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
			
			ApiAdapter api = ApiAdapterFactory.getApiAdapter();
			
			// Get the paired devices
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			if(pairedDevices.size() > 0) {
				for(BluetoothDevice device : pairedDevices) {					
					if(device != null && 
							device.getBluetoothClass() != null &&
							handsFree.contains(device.getBluetoothClass().getDeviceClass())) {
												
						String name = api.getBluetoothDeviceName(device);
						String address = device.getAddress();
						
						if(name == null)
							name = "Unknown";
						
						hshTable.put(address, name);
					}
				}
			} else {
				Log.d(TAG, "No Paired Devices");
			}
		}
		
		return hshTable;
	}
	
	public void setupHandsfreeList() {
		ArrayList<CharSequence> pairedDeviceStrings = new ArrayList<CharSequence>();
		ArrayList<CharSequence> vals = new ArrayList<CharSequence>();
		
		ListPreferenceMultiSelect mltList = (ListPreferenceMultiSelect)getPreferenceScreen()
				.findPreference(UbiSettings.Preferences.AUTO_START_HANDSFREE);
					
		Hashtable<String, String> hshDevices = getPairedHandsfreeDevices();
		if(hshDevices != null && !hshDevices.isEmpty()) {
			for(String key : hshDevices.keySet()) {
				// An entry reads name, newline, address, while the stored value is the address
				// alone. Iteration order is whatever the Hashtable's key set yields.
				pairedDeviceStrings.add(String.format("%s\n%s", hshDevices.get(key), key));
				vals.add(key);
			}
		} else {
			pairedDeviceStrings.add("No Paired Devices.\nPlease verify that Bluetooth is enabled.");
		}

        mltList.setEntries(pairedDeviceStrings.toArray(new CharSequence[0]));
        mltList.setEntryValues(vals.toArray(new CharSequence[0]));
	}
}
