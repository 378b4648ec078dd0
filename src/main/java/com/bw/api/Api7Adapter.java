/*
 * Baseline implementation of the adapter calls for the oldest supported platform, which later
 * adapters extend and override piece by piece. Preference edits are committed synchronously, the
 * action-bar Up call does nothing, and views take backgrounds through the older setter. Bluetooth
 * sockets are opened through a reflective insecure-socket call with a secure fallback.
 */
package com.bw.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * An adapter that contains API 7 calls. To use the Api7Adapter, use the
 * ApiAdapterFactory.
 */
@TargetApi(7)
public class Api7Adapter implements ApiAdapter {

    private static final String TAG = "Api7Adapter";

    @Override
    public void applyPreferenceChanges(SharedPreferences.Editor editor) {
        editor.commit();
    }

    /**
     * Returns the elements from index from up to but not including to: from 2 and to 5 give a
     * 3-byte array. A to below from makes the length negative, so the allocation throws
     * NegativeArraySizeException, and out-of-range bounds make arraycopy throw.
     */
    @Override
    public byte[] copyByteArray(byte[] original, int from, int to) {
        int newLength = to - from;
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0, newLength);
        return copy;
    }

    @Override
    public BluetoothSocket getBluetoothSocket(BluetoothDevice device,
                                              UUID uuid) throws IOException {
        // Calls the device's createInsecureRfcommSocket(int) by reflection with the argument 1
        // (secureId). The uuid is used only by the secure fallback below, which is where each of
        // the caught reflection errors leads.
        try {
            int secureId = 1;
            Class<? extends BluetoothDevice> bc = device.getClass();
            Method method = bc.getMethod("createInsecureRfcommSocket", int.class);
            method.setAccessible(true);
            return (BluetoothSocket) method.invoke(device, secureId);
        } catch (SecurityException e) {
            Log.d(TAG, "Unable to create insecure connection", e);
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "Unable to create insecure connection", e);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Unable to create insecure connection", e);
        } catch (IllegalAccessException e) {
            Log.d(TAG, "Unable to create insecure connection", e);
        } catch (InvocationTargetException e) {
            Log.d(TAG, "Unable to create insecure connection", e);
        }
        return device.createRfcommSocketToServiceRecord(uuid);
    }

    @Override
    public String getBluetoothDeviceName(BluetoothDevice device) {
        return device.getName();
    }

    @TargetApi(7)
    @Override
    public void setDisplayHomeAsUpEnabled(Activity activity, boolean enabled) {
        // no-op: no action bar on this API level
    }

    @Override
    public int getActionBarHomeId() {
        return android.R.id.home;
    }

    @Override
    @TargetApi(7)
    public int convertDPtoPixel(int dp, int screenDensity) {
        // DENSITY_DEFAULT is the 160 dpi baseline, so a 240 dpi screen gives a factor of 1.5. At
        // that factor 10 dp becomes 15 pixels, and 3 dp becomes 4.5, which is truncated to 4.
        float density = (float)screenDensity/DisplayMetrics.DENSITY_DEFAULT;
        return (int) (dp * density);
    }

    @Override
    public int getListLayout() {
        return android.R.layout.simple_list_item_1;
    }

    @TargetApi(7)
    @Override
    public void setViewBackground(View v, Drawable drawable) {
        v.setBackgroundDrawable(drawable);
    }
}
