/*
 * Runs trip events through a dedicated background thread. queueEvent wraps each event for the
 * service's current trip in a message, and processEvent later appends it to the trip, inserts it
 * into the trip database and passes it to every callback. A PING message re-posts itself a minute
 * later, and every message calls keepRunning on the service. Before queuing an event, queueEvent
 * emits a timezone event if the offset has changed. Once the service has no current trip, the next
 * message quits the handler and its thread.
 */
package com.valdavik.engage.recorder;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.valdavik.engage.TripData.DaoSession;
import com.valdavik.engage.TripData.TripDetails;
import com.valdavik.engage.TripData.TripEvent;
import com.valdavik.engage.TripData.TripEventExtensions;
import com.valdavik.engage.UnitConversions;

import java.util.TimeZone;

public class TripRecorderHandler extends Handler {
    private static final String TAG = TripRecorderHandler.class.getSimpleName();

    private HandlerThread mHandlerThread = null;
    private TripRecorderService mService = null;
    /**
     * MIN_VALUE stands for no offset seen yet, so the first checked event always produces a
     * timezone event.
     */
    private int mLastTimezoneOffset =  Integer.MIN_VALUE;
    private int mLastTimezoneOnlyOffset =  0;

    protected TripRecorderHandler(TripRecorderService service, HandlerThread handlerThread) {
        super(handlerThread.getLooper());
        mHandlerThread = handlerThread;
        mService = service;
    }

    public int getLastTimezoneOffset() {
        return mLastTimezoneOffset;
    }
    public int getLastTimezoneOnlyOffset() {
        return mLastTimezoneOnlyOffset;
    }

    public static TripRecorderHandler createTripRecorder(TripRecorderService service) {
        HandlerThread handlerThread = new HandlerThread("TripRecorder", 5);
        handlerThread.start();

        // The thread is started before the handler is built because getLooper returns null for a
        // thread that has not started.
        return new TripRecorderHandler(service, handlerThread);
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // A message that arrives after the trip has ended, or after quit has cleared the
            // service, shuts the handler down instead of being processed.
            if (mService != null && mService.getCurrentTrip() != null) {
                if (msg.what != TripRecorderConstants.EventId.PING) {
                    processEvent((TripEvent) msg.obj, msg.peekData());
                } else {
                    // Each delivered ping schedules the next one, which keeps a once-a-minute tick
                    // going while a trip is current.
                    queueEvent(TripRecorderConstants.EventId.PING, 0, null, null);
                }
                mService.keepRunning(msg.what);
            } else {
                quit();
            }
        } catch (Exception ex) {
            Log.e(TAG, "handleMessage", ex);
        }
    }

    private void processEvent(TripEvent event, Bundle metaData) {
        try {
            if (mService != null) {
                DaoSession db = mService.getDaoSession();
                TripDetails trip = mService.getCurrentTrip();

                trip.getTripEvents().add(event);
                db.getTripEventDao().insert(event);

                if (mService.getCallbacks() != null) {
                    for (TripRecorderCallback c : mService.getCallbacks()) {
                        c.eventReceived(mService.getCurrentTrip(), event, metaData);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("processEvent %s ", TripEventExtensions.getEventString(event)), e);
        }
    }

    private synchronized void checkTimezoneChanged(long timestamp) {
        try {
            int newTimezoneOffset = TimeZone.getDefault().getOffset(timestamp);
            if (newTimezoneOffset != mLastTimezoneOffset)  {
                mLastTimezoneOffset = newTimezoneOffset;
                mLastTimezoneOnlyOffset = TimeZone.getDefault().getRawOffset();
                // The timezone event is stamped one millisecond before the event that triggered
                // it, and its data is the full offset in milliseconds, daylight saving included.
                queueEvent(TripRecorderConstants.EventId.TIMEZONE, timestamp - 1, String.format(TripRecorderConstants.EventFormat.TIMEZONE, newTimezoneOffset), null);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("checkTimezoneChanged %d", timestamp), e);
        }
    }

    public void queueEvent(int eventId, long timeStamp, String eventData, Bundle metaData) {
        try {
            if (mService != null) {
                // Check for timezone changes for all events except timezone event and ping
                if (eventId != TripRecorderConstants.EventId.TIMEZONE && eventId != TripRecorderConstants.EventId.PING)
                    checkTimezoneChanged(timeStamp);

                if (eventId == TripRecorderConstants.EventId.PING) {
                    Message e = this.obtainMessage(eventId);
                    this.sendMessageDelayed(e, UnitConversions.Time.MIN_TO_MS);
                } else {
                    Message e = this.obtainMessage(eventId);
                    // The trip id is captured at queue time, so an event keeps the id of the trip
                    // that was current when it was queued.
                    e.obj = new TripEvent(null, mService.getCurrentTrip().getId(), eventId, timeStamp, eventData);
                    if (metaData != null) {
                        e.setData(metaData);
                    }

                    this.sendMessage(e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("queueEvent %s", TripEventExtensions.getEventString(eventId, timeStamp, eventData)), e);
        }
    }

    public void quit() {
        try {
            // Pending messages, the next ping included, are dropped, and the service reference is
            // cleared so that later queueEvent calls do nothing.
            this.removeCallbacksAndMessages(null);
            mService = null;
            mHandlerThread.quit();
            mHandlerThread.interrupt();
            Log.d("HT", "Thread isAlive - " + Boolean.toString(mHandlerThread.isAlive()));
            mHandlerThread = null;
        } catch (Exception e) {
            Log.e(TAG, "quit", e);
        }
    }
}
