package com.bw.api;

import android.annotation.TargetApi;

/**
 * An adapter that contains API 8 calls. To use the Api8Adapter, use the
 * ApiAdapterFactory.
 */
@TargetApi(8)
public class Api8Adapter extends Api7Adapter {

}
