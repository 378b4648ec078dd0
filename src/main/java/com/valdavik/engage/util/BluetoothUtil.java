/*
 * Picks a paired Bluetooth device by its class and opens a socket to it. getValidDevice filters
 * the adapter's bonded devices through isValidDevice, which needs both the major-class check and
 * an exact match of the full class against CLASSES, and falls back to the major-class check alone
 * when nothing matches fully. getSocketAndConnect then builds a socket through getSocket and
 * connects it, closing it again if connecting fails.
 */
package com.valdavik.engage.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;
import android.util.Pair;

import com.bw.api.ApiAdapterFactory;

import edu.stanford.mobisocial.bluetooth.InsecureBluetooth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothUtil {
	private static final String TAG = "BluetoothUtils";

	/**
	 * A device passes isValidMajorClass only when its major class equals this value.
	 */
	public static final int MAJOR_CLASS = BluetoothClass.Device.Major.UNCATEGORIZED;

	/**
	 * Compared against getDeviceClass, which returns major and minor bits together, so each entry
	 * must match a device's class exactly.
	 */
	public static final int[] CLASSES = new int[] {
		BluetoothClass.Device.Major.UNCATEGORIZED, 0x1F1C
	};
	
	/**
	 * Returns null when the device has no default adapter, and the adapter address when its name
	 * is null.
	 */
	public static String getLocalBluetoothName() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		String name = null;

		if (bluetoothAdapter != null) {		
			name = bluetoothAdapter.getName();
			if (name == null) {
				Log.d(TAG, "Name is null!");
				name = bluetoothAdapter.getAddress();
			}
		}
		
		return name;
	}

	/**
	 * Any state other than BOND_NONE counts, so a device still in BOND_BONDING is reported as
	 * bonded.
	 */
	public static boolean isBonded(BluetoothDevice device) {
		return device.getBondState() != BluetoothDevice.BOND_NONE;
	}

	/**
	 * A null device, a null class or any exception from the lookup all give false instead of
	 * throwing.
	 */
	public static boolean isValidMajorClass(BluetoothDevice device) {
		boolean result = false;
    	try {
    		if (device != null) {
				BluetoothClass btClass = device.getBluetoothClass();
				if (btClass != null) {
					if (btClass.getMajorDeviceClass() == MAJOR_CLASS) {
						result = true;
					}
				}
    		}
    	}
    	catch (Exception e) {
			Log.e(TAG, "isValidMajorClass", e);
    	}
    	return result;
	}

	/**
	 * Returns true on the first entry of CLASSES that matches, and false for null input, no match
	 * or any exception.
	 */
	public static boolean isValidClass(BluetoothDevice device) {
    	try {
    		if (device != null) {
				BluetoothClass btClass = device.getBluetoothClass();
				if (btClass != null) {
					int btClassNum = btClass.getDeviceClass();
					for (int i = 0; i < CLASSES.length; i++) {
						if (btClassNum == CLASSES[i]) {
							return true;
						}
					}
				}
    		}
    	}
    	catch (Exception e) {
			Log.e(TAG, "isValidClass", e);
    	}

		return false;
	}

	public static boolean isValidDevice(BluetoothDevice device) {
		return isValidMajorClass(device) && isValidClass(device);
	}

	/**
	 * Returns the first match in the bonded set's iteration order plus the match count. Example:
	 * bonded A matches fully and B and C match only by major class, giving (A, 1). Without A, the
	 * retry gives (B or C, 2). A null adapter, no match or an exception gives (null, 0).
	 */
	public static Pair<BluetoothDevice, Integer> getValidDevice(BluetoothAdapter bluetoothAdapter) {
    	
		if (bluetoothAdapter != null) {
	    	try { 
				Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
				ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
				
				for (BluetoothDevice device : pairedDevices) {
					if (isValidDevice(device)) {
						devices.add(device);
					}
				}
				
				// if we didn't find an ideal, just one that is the right major class
				if (devices.size() == 0) {
					for (BluetoothDevice device : pairedDevices) { 
						if (isValidMajorClass(device)) { 
							devices.add(device);
						}
					}
					
					if (devices.size() == 0) {
						return new Pair<BluetoothDevice, Integer>(null, 0);
					}
					else {
						return new Pair<BluetoothDevice, Integer>(devices.get(0), devices.size());
					}
				}
				else if (devices.size() == 1) {
					return new Pair<BluetoothDevice, Integer>(devices.get(0), 1);
				}
				else {
					return new Pair<BluetoothDevice, Integer>(devices.get(0), devices.size());
				}
	    	}
	    	catch (Exception e) {
				Log.e(TAG, "isValidMajorClass", e);
	    	}
		}
		
		return new Pair<BluetoothDevice, Integer>(null, 0);
	}

	/**
	 * Returns an unconnected socket, or null if creation throws IOException; other exceptions
	 * reach the caller. The API adapter is used only when useUuid is set and uuid is non-null;
	 * otherwise InsecureBluetooth is called with 1 and isSecure.
	 */
	public static BluetoothSocket getSocket(BluetoothAdapter bluetoothAdapter, BluetoothDevice device, UUID uuid, boolean isSecure, boolean useUuid) throws Exception {
		BluetoothSocket socket = null;
		try {
			if (useUuid && uuid != null) {
				socket = ApiAdapterFactory.getApiAdapter().getBluetoothSocket(device, uuid);
			}
			else {
				socket = InsecureBluetooth.createRfcommSocketToServiceRecord(device, 1, isSecure);
			}
		} catch (IOException e) {
			Log.e(TAG, "getSocket", e);
			socket = null;
		}

		return socket;
	}

	/**
	 * The adapter must be non-null. On success the socket is connected. On IOException any socket
	 * is closed and the same exception is rethrown, so callers never get back an unconnected
	 * socket.
	 */
	public static BluetoothSocket getSocketAndConnect(BluetoothAdapter bluetoothAdapter,BluetoothDevice device, UUID uuid, boolean isSecure, boolean useUuid) throws Exception  {
		BluetoothSocket socket = null;

		try {
			socket = getSocket(bluetoothAdapter, device, uuid, isSecure, useUuid);
			
			// This will block until it succeeds in connecting to the device
			// through the BluetoothSocket or throws an exception
			// Always cancel discovery because it will slow down a connection
			bluetoothAdapter.cancelDiscovery();
			// getSocket gives null when the socket could not be made.
			if (socket == null)
				throw new IOException("Unable to create socket");
			socket.connect();
		} catch (IOException connectException) {
			Log.e(TAG, "getSocketAndConnect", connectException);
			
			if (socket != null) {
				// Unable to connect; close the socket and get out
				try {
					socket.close();
				} catch (Exception closeException) { }
			}
			
			throw connectException;
		}
		
		return socket;
	}

}
