/*
 * Records hands-free and wired headset state changes as trip events. start() builds a receiver for
 * two application broadcasts and registers it on a handler, its own thread unless one was passed
 * in. It then feeds the receiver intents built from the application's current state so the trip
 * opens with a reading. Each broadcast becomes a recorder event with the intent's extras attached.
 * stop() quits an owned thread and unregisters the receiver.
 */
package com.valdavik.engage.recorder.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import com.valdavik.engage.Constants;
import com.valdavik.engage.UbiApplication;
import com.valdavik.engage.recorder.TripRecorderConstants;
import com.valdavik.engage.recorder.TripRecorderService;

/**
 * A component which monitors hands free and wired headset state
 */
public class TripHeadsetComponent extends TripComponent {
    private static final String TAG = "HeadsetComponent";

    /**
     * Either injected by the constructor or created in start(); stop() clears it only when the
     * thread is owned.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private BroadcastReceiver mReceiver;

    /**
     * Constructs an instance with a new handler and handler thread
     *
     * @param service the TripRecorderService instance
     */
    public TripHeadsetComponent(TripRecorderService service) {
        super(service);
    }

    /**
     * Constructs an instance with an external handler
     *
     * @param service the TripRecorderService instance
     * @param handler the handler tasks will be sent to
     */
    public TripHeadsetComponent(TripRecorderService service, Handler handler) {
        this(service);
        mHandler = handler;
    }

    @Override
    public void start() {
        // Must come first because getService() returns null while stopped, and the receiver and
        // registration both use it.
        super.start();

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (UbiApplication.ACTION_HAS_HANDSFREE_CHANGE.equals(action)) {
                    // A missing extra counts as no hands-free, recorded as 0.
                    final boolean hasHandsFree = intent.getBooleanExtra(Constants.EXTRA_VALUE, false);

                    getService().getRecorder().queueEvent(TripRecorderConstants.EventId.HANDS_FREE,
                            System.currentTimeMillis(), String.format(TripRecorderConstants.EventFormat.HANDS_FREE, hasHandsFree ? 1 : 0), intent.getExtras());

                } else if (UbiApplication.ACTION_WIRED_HEADSET_CHANGE.equals(action)) {
                    // Missing extras default to 0, e.g. the initial intent when no wired headset
                    // info is available.
                    final int state = intent.getIntExtra("state", 0);
                    final int microphone = intent.getIntExtra("microphone", 0);

                    getService().getRecorder().queueEvent(TripRecorderConstants.EventId.WIRED_HEADSET,
                            System.currentTimeMillis(), String.format(TripRecorderConstants.EventFormat.WIRED_HEADSET, state, microphone), intent.getExtras());
                }
            }
        };

        if (mHandler == null) {
            mHandlerThread = new HandlerThread("TripBatteryComponent");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        // One receiver is registered once per action; onReceive tells them apart by the action
        // string.
        registerAppReceiver(new IntentFilter(UbiApplication.ACTION_HAS_HANDSFREE_CHANGE));
        registerAppReceiver(new IntentFilter(UbiApplication.ACTION_WIRED_HEADSET_CHANGE));

        // report the current state right away
        mReceiver.onReceive(getService(), new Intent(UbiApplication.ACTION_HAS_HANDSFREE_CHANGE)
                .putExtra(Constants.EXTRA_VALUE, UbiApplication.getHasHandsFree()));

        Intent wiredHS = new Intent(UbiApplication.ACTION_WIRED_HEADSET_CHANGE);
        Pair<Integer, Integer> wiredHSInfo = UbiApplication.getWiredHeadsetInfo();
        // Without info the intent carries no extras and the event reports state 0, microphone 0.
        if (wiredHSInfo != null) {
            wiredHS.putExtra("state", wiredHSInfo.first.intValue());
            wiredHS.putExtra("microphone", wiredHSInfo.second.intValue());
        }
        mReceiver.onReceive(getService(), wiredHS);
    }

    private void registerAppReceiver(IntentFilter filter) {
        // From Android 13 the flag form is used, and RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering these application broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getService().registerReceiver(mReceiver, filter, null, mHandler,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            getService().registerReceiver(mReceiver, filter, null, mHandler);
        }
    }

    @Override
    public void stop() {
        try {
            // An injected handler is left running; only an owned thread is quit.
            if (mHandlerThread != null) {
                mHandlerThread.quit();
                mHandler = null;
                mHandlerThread = null;
            }

            getService().unregisterReceiver(mReceiver);
            mReceiver = null;
        } catch (Exception ex) {
            Log.e(TAG, "stop", ex);
        } finally {
            // In finally so the stopped flag is set even if unregistering throws.
            super.stop();
        }
    }
}
