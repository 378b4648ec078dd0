/*
 * Tracks battery state during a trip by registering a receiver for battery-changed broadcasts on a
 * handler thread. The receiver caches the latest readings and queues recorder events when plug
 * state, level percent or status differ from the previous reading. performCheck, called after
 * start(), blocks on a semaphore until the first reading has been stored. It then returns a
 * low-battery stop reason when the device is unplugged and below a health-dependent threshold.
 * stop() quits an owned thread and unregisters the receiver. The cached fields are written on the
 * handler thread and read by performCheck and the getters.
 */
package com.valdavik.engage.recorder.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.recorder.TripRecorderConstants;
import com.valdavik.engage.recorder.TripRecorderService;

import java.util.concurrent.Semaphore;

public class TripBatteryComponent extends TripComponent {
    private static final String TAG = "TripBatteryComponent";

    /**
     * Created only when no external handler was supplied; a non-null value in stop() means this
     * component owns the looper and must quit it.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private BroadcastReceiver mReceiver;

    /**
     * Set by the first broadcast and never cleared, so the semaphore is released at most once per
     * instance.
     */
    private boolean mReceivedData = false;
    private boolean mIsRunning = false;

    /**
     * Cached readings; -1 means nothing received yet or the extra was absent.
     */
    private int mStatus = -1;
    private int mPlugged = -1;
    private int mLevel = -1;
    private int mHealth = -1;
    private int mTemperature = -1;
    private int mVoltage = -1;

    public int getStatus() {
        return mStatus;
    }

    public int getPlugged() {
        return mPlugged;
    }

    public int getLevel() {
        return mLevel;
    }

    public int getHealth() {
        return mHealth;
    }

    public int getTemperature() {
        return mTemperature;
    }

    public int getVoltage() {
        return mVoltage;
    }

    /**
     * Starts with zero permits so performCheck waits until the receiver has stored a first
     * reading.
     */
    final Semaphore mSemaphore = new Semaphore(0);

    /**
     * @param service the TripRecorderService instance
     */
    public TripBatteryComponent(TripRecorderService service) {
        super(service);
    }

    /**
     * Constructs a battery tracker with an external handler
     * @param service the TripRecorderService instance
     * @param handler the handler tasks will be sent to
     */
    public TripBatteryComponent(TripRecorderService service, Handler handler) {
        this(service);
        // A handler set here makes start() skip creating its own thread, and stop() leaves this
        // handler in place.
        mHandler = handler;
    }

    @Override
    public void start() {
        super.start();
        // Set before registering so the receiver's guard admits broadcasts; stop() clears it so
        // broadcasts still queued are dropped.
        mIsRunning = true;

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (!mIsRunning)
                        return;

                    // get data
                    final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    final int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    final int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                    final int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                    final int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                    final int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // Percent of scale, e.g. rawlevel 45 with scale 50 gives 4500 / 50 = 90; stays
                    // -1 when either extra is missing.
                    int level = -1;
                    if (rawlevel >= 0 && scale >= 0) {
                        level = (rawlevel * 100) / scale;
                    }

                    // create attached info
                    final Bundle attachedInfo = new Bundle();
                    attachedInfo.putInt(BatteryManager.EXTRA_STATUS, status);
                    attachedInfo.putInt(BatteryManager.EXTRA_PLUGGED, plugged);
                    attachedInfo.putInt(BatteryManager.EXTRA_HEALTH, health);
                    attachedInfo.putInt(BatteryManager.EXTRA_TEMPERATURE, temperature);
                    attachedInfo.putInt(BatteryManager.EXTRA_VOLTAGE, voltage);
                    attachedInfo.putInt(BatteryManager.EXTRA_LEVEL, rawlevel);
                    attachedInfo.putInt(BatteryManager.EXTRA_SCALE, scale);
                    attachedInfo.putInt("level_PERCENT", level);

                    // queue event when changed, and retain data
                    if (mPlugged != plugged && getService() != null &&
                            getService().getRecorder() != null) {
                        getService().getRecorder().queueEvent(TripRecorderConstants.EventId.PLUG_STATE,
                                System.currentTimeMillis(),
                                String.format(TripRecorderConstants.EventFormat.PLUG_STATE, plugged), attachedInfo);
                    }
                    if (mLevel != level && getService() != null &&
                            getService().getRecorder() != null) {
                        getService().getRecorder().queueEvent(TripRecorderConstants.EventId.BATTERY_LEVEL,
                                System.currentTimeMillis(),
                                String.format(TripRecorderConstants.EventFormat.BATTERY_LEVEL, level), attachedInfo);
                    }
                    if (mStatus != status && getService() != null &&
                            getService().getRecorder() != null) {
                        getService().getRecorder().queueEvent(TripRecorderConstants.EventId.BATTERY_STATUS,
                                System.currentTimeMillis(),
                                String.format(TripRecorderConstants.EventFormat.BATTERY_STATUS, status), attachedInfo);
                    }

                    // Updated only after the comparisons so the next broadcast is compared against
                    // this one.
                    mStatus = status;
                    mPlugged = plugged;
                    mHealth = health;
                    mTemperature = temperature;
                    mVoltage = voltage;
                    mLevel = level;

                    if (!mReceivedData) {
                        mReceivedData = true;
                        mSemaphore.release();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onReceive", ex);
                }
            }
        };

        // Own thread only when none was injected, so callbacks never run on the main looper by
        // default.
        if (mHandler == null) {
            mHandlerThread = new HandlerThread(TAG);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        // Battery-changed is a sticky broadcast, so registering delivers the current state at once
        // and lets a waiting performCheck proceed.
        getService().registerReceiver(mReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, mHandler);
    }

    @Override
    public void stop() {
        try {
            mIsRunning = false;

            // An injected handler is left untouched; only an owned thread is quit.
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
            // In finally so the base is marked stopped even if unregistering throws; getService()
            // then returns null.
            super.stop();
        }
    }

    @Override
    public String performCheck(int mode) {
        try {
            if (mIsRunning) {
                if (!mReceivedData) {
                    try {
                        // An interrupt is swallowed and the check continues with whatever is
                        // cached, possibly -1 values.
                        mSemaphore.acquire();
                    } catch (InterruptedException e) {
                    }
                }

                // Only when on battery (0); an unknown plug state of -1 skips the check.
                if (mPlugged == 0) {
                    // The threshold comes from config keyed by health; e.g. a threshold of 15 with
                    // level 14 returns LOW_BATTERY.
                    boolean lowBattery = mLevel < UbiSettings.Config.TripRecorder.getLowBatteryLevel(mHealth);
                    if (lowBattery) {
                        return TripRecorderConstants.StopReason.LOW_BATTERY;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "performCheck", ex);
        }

        // Null means this component has no reason to stop the trip.
        return null;
    }

    /**
     * mReceivedData is not cleared, so performCheck no longer waits, while the next broadcast
     * queues plug, level and status events again.
     */
    public void resetValues() {
        mStatus = -1;
        mPlugged = -1;
        mHealth = -1;
        mTemperature = -1;
        mVoltage = -1;
        mLevel = -1;
    }
}
