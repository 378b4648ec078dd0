/*
 * Adds action-bar calls on top of the older adapters. The Up affordance goes through the
 * activity's ActionBar, list rows use the activated-state layout so a selected row can show as
 * highlighted, and device names prefer the Bluetooth alias when it can be reached.
 */
package com.bw.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * An adapter that contains API 11 calls. To use the Api11Adapter, use the
 * ApiAdapterFactory.
 */
@TargetApi(11)
public class Api11Adapter extends Api10Adapter {

    @TargetApi(11)
    @Override
    public void setDisplayHomeAsUpEnabled(Activity activity, boolean enabled) {
        activity.getActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    @TargetApi(11)
    @Override
    public String getBluetoothDeviceName(BluetoothDevice device) {
        String finalName;
        try {
            // getAliasName is looked up by reflection; any failure, whether a missing method or an
            // invocation error, falls through to the inherited getName-based lookup.
            Method method = BluetoothDevice.class.getMethod( "getAliasName" );
            finalName = (String) method.invoke( device );
        }
        catch (Exception e) {
            // Best effort. Use super
            finalName = super.getBluetoothDeviceName(device);
        }
        return finalName;
    }

    @TargetApi(11)
    @Override
    public int getActionBarHomeId() {
        return android.R.id.home;
    }

    @Override
    public int getListLayout() {
        return android.R.layout.simple_list_item_activated_1;
    }
}
