/*
 * Builds the auto-start settings screen. The user picks paired Bluetooth hands-free or headset
 * devices there, and toggles of the auto-start keys are passed on to TripStarterService.
 * setupHandsfreeList fills the multi-select list from getPairedHandsfreeDevices on create and on
 * every resume. onSharedPreferenceChanged turns the stored selection into a summary. The listener
 * is registered only between onResume and onPause, so onCreate calls it once by hand to seed the
 * hands-free summary.
 */
package com.valdavik.engage.preferences;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;

import com.bw.api.ApiAdapter;
import com.bw.api.ApiAdapterFactory;
import com.valdavik.engage.Constants;
import com.valdavik.engage.UbiBasePreferenceActivity;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.starter.TripStarterService;
import com.valdavik.engage.test.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

public class AutoStartSettingsActivity extends UbiBasePreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "AutoStartSettingsActivity";
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setupHandsfreeList, which looks up the hands-free list in the hierarchy
        // inflated here; without it that lookup finds nothing.
        addPreferencesFromResource(R.xml.preference_auto_start);
        setupHandsfreeList();
        
        SharedPreferences prefs = UbiSettings.Preferences.getPreferences();
        // The listener only reports later changes, so this call builds the summary from the
        // selection already stored.
        onSharedPreferenceChanged(prefs, UbiSettings.Preferences.AUTO_START_HANDSFREE);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Rebuilt on each resume so devices paired while the screen was hidden show up.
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
						
			// Summary by selection size: none gives the no-device text. One gives that address's
			// device name, or 'Unknown Device - ' plus the address if it is no longer paired as
			// hands-free. More gives a count, so three addresses read '3 Devices'.
			if(adds == null || adds.length == 0) {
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
			
			// Either key sends the current GPS auto-start value from autostartGPSEnabled(false),
			// not the value of the key that changed.
			startService(new Intent(this, TripStarterService.class)
				.setAction(TripStarterService.ACTION_ENABLE_LOCATION_CHANGE)
				.putExtra(Constants.EXTRA_VALUE, 
					UbiSettings.Preferences.autostartGPSEnabled(false)));
		}
	}
	
	/**
	 * Maps address to name for each bonded device whose class is hands-free or wearable headset.
	 * Returns an empty table, never null, when there is no adapter or no match.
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
				// Shows the name, then the address on a second line; only the address is stored as
				// the value. Order follows the Hashtable's unspecified key order.
				pairedDeviceStrings.add(String.format("%s\n%s", hshDevices.get(key), key));
				vals.add(key);
			}
		} else {
			pairedDeviceStrings.add("No Devices, please check that Bluetooth is enabled.");
		}

        mltList.setEntries(pairedDeviceStrings.toArray(new CharSequence[0]));
        mltList.setEntryValues(vals.toArray(new CharSequence[0]));
	}
}
