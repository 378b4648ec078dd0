/*
 * Listener contract for trip start and stop, each with its reason text, and for every recorded
 * event with its optional metadata bundle.
 */
package com.valdavik.engage.recorder;

import android.os.Bundle;

import com.valdavik.engage.TripData.TripDetails;
import com.valdavik.engage.TripData.TripEvent;

public interface TripRecorderCallback {
    void tripStarted(TripDetails trip, String reason);

    void tripStopped(TripDetails trip, String reason);

    void eventReceived(TripDetails trip, TripEvent event, Bundle metaData);
}
