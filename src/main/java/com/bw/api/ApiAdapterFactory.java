/*
 * Picks the ApiAdapter subclass for the device SDK on the first call and keeps it in sApiAdapter,
 * so later calls return the same object. Because the method is synchronized, two threads can't
 * each create one.
 */
package com.bw.api;

import android.os.Build;

/**
 * Gives the ApiAdapter for the API level of the device, made once.
 */
public class ApiAdapterFactory {

    private static ApiAdapter sApiAdapter;

    public static synchronized ApiAdapter getApiAdapter() {
        if (sApiAdapter == null) {
            final int sdk = Build.VERSION.SDK_INT;
            // The highest matching level wins: SDK 12 gets Api11Adapter, and SDK 7 or lower gets
            // Api7Adapter.
            if (sdk >= 16) {
                sApiAdapter = new Api16Adapter();
            } else if (sdk >= 11) {
                sApiAdapter = new Api11Adapter();
            } else if (sdk >= 10) {
                sApiAdapter = new Api10Adapter();
            } else if (sdk >= 9) {
                sApiAdapter = new Api9Adapter();
            } else if (sdk >= 8) {
                sApiAdapter = new Api8Adapter();
            } else {
                sApiAdapter = new Api7Adapter();
            }
        }
        return sApiAdapter;
    }
}
