/*
 * Records telephone call-state changes as trip events. start() looks up the telephony service and
 * registers a PhoneStateListener for call-state updates; each callback formats the state number
 * into a call-state event queued with the recorder. stop() unregisters by listening with
 * LISTEN_NONE and drops both references. The mIsRunning flag discards callbacks delivered after
 * stop.
 */
package com.valdavik.engage.recorder.component;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valdavik.engage.recorder.TripRecorderConstants;
import com.valdavik.engage.recorder.TripRecorderService;

import java.util.Locale;

/**
 * A component which listens to call events
 */
public class TripCallStateComponent extends TripComponent {
    private static final String TAG = "TripCallStateComponent";

    private TelephonyManager mPhoneManager;
    private PhoneStateListener mListener;

    /**
     * Static and shared by all instances; only call-state updates are requested.
     */
    private static int sEvents = PhoneStateListener.LISTEN_CALL_STATE;
    private boolean mIsRunning = false;

    public TripCallStateComponent(TripRecorderService service) {
        super(service);
    }

    @Override
    public void start() {
        // Must come first because getService() returns null while the component is stopped.
        super.start();

        try {
            mIsRunning = true;
            mPhoneManager = (TelephonyManager) getService().getSystemService(
                    Context.TELEPHONY_SERVICE);

            // Without a telephony service no listener is registered and the component records
            // nothing.
            if (mPhoneManager != null) {
                mListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        super.onCallStateChanged(state, incomingNumber);

                        // The incoming number is not forwarded; only the state value is recorded.
                        queueEvent(state);
                    }
                };
                mPhoneManager.listen(mListener, sEvents);
            }
        } catch (Exception ex) {
            Log.e(TAG, "start", ex);
        }
    }

    @Override
    public void stop() {
        // Base is marked stopped first; unregistering below uses only mPhoneManager, so it does
        // not need the service.
        super.stop();

        try {
            mIsRunning = false;

            if (mPhoneManager != null) {
                // LISTEN_NONE with the same listener instance removes its registration.
                mPhoneManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
                mListener = null;
                mPhoneManager = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "stop", ex);
        }
    }

    /**
     * Queues a call state event with the recorder
     * @param state the one of the CALL_STATE_* constants from TelephonyManager
     */
    private void queueEvent(int state) {
        try {
            // Drops callbacks that arrive after stop() cleared the flag.
            if (!mIsRunning)
                return;

            if (getService().getRecorder() != null) {
                // Locale.US keeps the state number's formatting independent of the device locale;
                // no bundle is attached.
                getService().getRecorder().queueEvent(TripRecorderConstants.EventId.CALL_STATE,
                        System.currentTimeMillis(), String.format(Locale.US, TripRecorderConstants.EventFormat.CALL_STATE, state), null);
            }
        } catch (Exception ex) {
            // Any failure only loses this one event.
            Log.e(TAG, "queueEvent", ex);
        }
    }
}
