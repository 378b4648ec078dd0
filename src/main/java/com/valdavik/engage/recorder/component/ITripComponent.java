/*
 * Declares the start/stop lifecycle, stop-reason check, name and service access shared by trip
 * components.
 */
package com.valdavik.engage.recorder.component;

import com.valdavik.engage.recorder.TripRecorderService;

/**
 * Basic component interface
 */
public interface ITripComponent {

    void start();
    void stop();
    TripRecorderService getService();
    String performCheck(int mode);
    String getName();

}
