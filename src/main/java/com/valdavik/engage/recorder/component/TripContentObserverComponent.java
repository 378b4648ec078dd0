/*
 * Provides the same lifecycle as the trip component base for components that are content
 * observers. The handler given to ContentObserver is where change notifications are delivered, and
 * it is kept for subclasses. getService() returns null while stopped, which is the initial state.
 * getName and performCheck return null by default.
 */
package com.valdavik.engage.recorder.component;

import android.database.ContentObserver;
import android.os.Handler;

import com.valdavik.engage.recorder.TripRecorderService;

/**
 * Content observer trip component
 */
public abstract class TripContentObserverComponent extends ContentObserver implements ITripComponent {
    protected TripRecorderService mService;
    protected Handler mHandler;
    protected boolean mStopped = true;

    /**
     * @param service the TripRecorderService instance
     * @param handler the handler the observer is notified on
     */
    public TripContentObserverComponent(TripRecorderService service, Handler handler) {
        // ContentObserver dispatches onChange through this handler, so it must be set at
        // construction.
        super(handler);
        mService = service;
        mHandler = handler;
    }

    public TripRecorderService getService() {
        return mStopped ? null : mService;
    }

    public String getName() {
        return null;
    }

    public void start() {
        mStopped = false;
    }

    public void stop() {
        mStopped = true;
    }

    public String performCheck(int mode) {
        return null;
    }
}
