/*
 * Base for trip components, holding the service reference and a stopped flag. Subclasses call
 * super.start() and super.stop() to toggle it, and getService() returns null whenever stopped, so
 * a subclass must start before using the service. getName and performCheck return null by default.
 */
package com.valdavik.engage.recorder.component;

import com.valdavik.engage.recorder.TripRecorderService;

/**
 * Trip component that caches service reference
 */
public abstract class TripComponent implements ITripComponent {

    protected TripRecorderService mService;
    /**
     * Starts true, so getService() is null until start().
     */
    protected boolean mStopped = true;

    /**
     * @param service the TripRecorderService instance
     */
    TripComponent(TripRecorderService service) {
        mService = service;
    }

    @Override
    public TripRecorderService getService() {
        return mStopped ? null : mService;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void start() {
        mStopped = false;
    }

    @Override
    public void stop() {
        mStopped = true;
    }

    @Override
    public String performCheck(int mode) {
        return null;
    }
}
