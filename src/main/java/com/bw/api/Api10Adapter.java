/*
 * Builds Bluetooth RFCOMM sockets for a service UUID. It asks the device for an insecure
 * (unauthenticated) socket first and falls back to a secure one only if that call throws
 * IOException; all other calls are inherited unchanged.
 */
package com.bw.api;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * An adapter that contains API 10 calls. To use the Api10Adapter, use the
 * ApiAdapterFactory.
 */
@TargetApi(10)
public class Api10Adapter extends Api9Adapter {

    private static final String TAG = "Api10Adapter";

    @Override
    public BluetoothSocket getBluetoothSocket(BluetoothDevice device,
                                              UUID uuid) throws IOException {
        BluetoothSocket socket;
        try {
            socket =  device.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            Log.d(TAG, "Unable to create insecure connection", e);
            // If the secure socket cannot be created either, its IOException goes to the caller.
            socket =  device.createRfcommSocketToServiceRecord(uuid);
        }
        return socket;
    }
}
