package com.bw.api;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * An adapter that contains API 16 calls. To use the Api16Adapter, use the
 * ApiAdapterFactory.
 */
@TargetApi(16)
public class Api16Adapter extends Api11Adapter {

    @TargetApi(16)
    @Override
    public void setViewBackground(View v, Drawable drawable) {
        v.setBackground(drawable);
    }
}
