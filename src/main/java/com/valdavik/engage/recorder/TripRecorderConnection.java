/*
 * Binds to the trip recorder service and holds a reference to it while connected. On connect and
 * disconnect it stores or clears that reference, broadcasts a matching action through the stored
 * context when broadcasting is on, and then forwards the call to an optional wrapped
 * ServiceConnection. Broadcasting is on unless a constructor is given false.
 */
package com.valdavik.engage.recorder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class TripRecorderConnection implements ServiceConnection {

    public static final String ACTION_ON_CONNECT = "com.valdavik.engage.recorderTripRecorderConnection.ON_CONNECT";
    public static final String ACTION_ON_DISCONNECT = "com.valdavik.engage.recorderTripRecorderConnection.ON_DISCONNECT";

    private TripRecorderService mService = null;
    private Context mContext = null;
    private boolean mBroadcast = true;
    private ServiceConnection mCallback = null;

    public TripRecorderConnection(Context context) {
        this.mContext = context;
    }

    public TripRecorderService getService()
    {
        return mService;
    }

    public TripRecorderConnection(Context context, ServiceConnection callback) {
        this(context);
        this.mCallback = callback;
    }

    public TripRecorderConnection(Context context, boolean broadcast) {
        this(context);
        this.mBroadcast = broadcast;
    }

    public TripRecorderConnection(Context context, boolean broadcast, ServiceConnection callback) {
        this(context, broadcast);
        this.mCallback = callback;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to the recorder's own binder type, so this connection works only with
        // binders from TripRecorderService.
        mService = ((TripRecorderService.TripRecorderBinder) service).getService();
        if (mBroadcast) {
            Intent i = new Intent(ACTION_ON_CONNECT);
            mContext.sendBroadcast(i);
        }
        if (mCallback != null) {
            mCallback.onServiceConnected(name, service);
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        // getService returns null from here until the next connect, so callers must check its
        // result.
        mService = null;
        if (mBroadcast) {
            Intent i = new Intent(ACTION_ON_DISCONNECT);
            mContext.sendBroadcast(i);
        }
        if (mCallback != null) {
            mCallback.onServiceDisconnected(name);
        }
    }
}
