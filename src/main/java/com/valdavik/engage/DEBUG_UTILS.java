package com.valdavik.engage;

import android.os.Build;

public class DEBUG_UTILS {

    private static final boolean emulator = Build.BRAND.startsWith("generic");

    /**
     * Gets if the device is an emulator or not
     */
    public static boolean isEmulator() {
        return emulator;
    }
}
