/*
 * Declares the version-dependent operations the app reaches through one adapter object. These are
 * preference saving, byte-array slicing, Bluetooth socket and name lookup, the action-bar Up flag
 * and home id, dp-to-pixel conversion, the list row layout and view backgrounds, each implemented
 * per platform level by the adapter classes.
 */
package com.bw.api;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.IOException;
import java.util.UUID;

/**
 * Adapter to safely handle API changes
 */
public interface ApiAdapter {

    void applyPreferenceChanges(SharedPreferences.Editor editor);

    byte[] copyByteArray(byte[] original, int from, int to);

    BluetoothSocket getBluetoothSocket(BluetoothDevice device, UUID uuid) throws IOException;

    String getBluetoothDeviceName(BluetoothDevice device);

    void setDisplayHomeAsUpEnabled(Activity activity, boolean enabled);

    int getActionBarHomeId();

    int convertDPtoPixel(int dp, int screenDensity);

    int getListLayout();

    void setViewBackground(View v, Drawable drawable);
}
