package com.bw.api;

import android.annotation.TargetApi;
import android.content.SharedPreferences;

import java.util.Arrays;

/**
 * An adapter that contains API 9 calls. To use the Api9Adapter, use the
 * ApiAdapterFactory.
 */
@TargetApi(9)
public class Api9Adapter extends Api8Adapter {

    @Override
    public void applyPreferenceChanges(SharedPreferences.Editor editor) {
        editor.apply();
    }

    @Override
    public byte[] copyByteArray(byte[] original, int from, int to) {
        return Arrays.copyOfRange(original, from, to);
    }
}
