/*
 * Records SMS activity during a trip by observing the SMS content provider. start registers the
 * observer and remembers the id of the first row the provider returns; each change notification
 * re-reads the first row and queues an SMS event only if its id is above the remembered one. The
 * one-argument factory gives the component its own notification thread, which stop quits after
 * unregistering.
 */
package com.valdavik.engage.recorder.component;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.valdavik.engage.recorder.TripRecorderConstants;
import com.valdavik.engage.recorder.TripRecorderService;

/**
 * Watches the SMS provider during a trip and queues an SMS event, "Sent" or "Received", for each
 * new message id.
 */
public class TripSMSComponent extends TripContentObserverComponent {
	private static final String TAG = "TripSMSComponent";
	private static final Uri SMS_URI = Uri.parse("content://sms");
	private boolean mIsRunning = false;
	private HandlerThread mHandlerThread = null;
	/**
	 * Decimal id of the newest message already accounted for; while null, the next change is
	 * always reported.
	 */
	private String mLastId;
	
	public static TripSMSComponent createTripSMSComponent(TripRecorderService service) {
		// The thread must be started before getLooper is called, or no looper is available for the
		// Handler.
		HandlerThread handlerThread = new HandlerThread("TripSMSComponent");
		handlerThread.start();
		Handler h = new Handler(handlerThread.getLooper());
		TripSMSComponent component = createTripSMSComponent(service, h);
		component.mHandler = h;
		component.mHandlerThread = handlerThread;
		return component;		
	}
	
	/**
	 * The caller keeps ownership of this handler's thread, so stop leaves it running.
	 */
	public static TripSMSComponent createTripSMSComponent(TripRecorderService service, Handler h) {
		return new TripSMSComponent(service, h);
	}
	
	public TripSMSComponent(TripRecorderService service, Handler handler) {
		super(service, handler);
	}

	@Override
	public void start() {
		super.start();
		try {
			mIsRunning = true;
			mService.getContentResolver().registerContentObserver(SMS_URI, true, this);
			// Messages already there when the trip starts are not new, so the newest id is kept.
			Cursor cur = mService.getContentResolver().query(SMS_URI, null, null, null, null);
			if (cur != null) {
				try {
					if (cur.moveToNext()) mLastId = cur.getString(cur.getColumnIndex("_id"));
				} finally {
					cur.close();
				}
			}
		} catch (Exception exc) {
			Log.e(TAG, "start", exc);
		}
	}

	@Override
	public void stop() {
		try {
			mIsRunning = false;
			getService().getContentResolver().unregisterContentObserver(this);
			if (mHandlerThread != null) {
				mHandlerThread.quit();
				mHandler = null;
				mHandlerThread = null;
			}
		} catch (Exception exc) {
			Log.e(TAG, "stop", exc);
		} finally {
			// Runs in finally so the base cleanup happens even when unregistering throws.
			super.stop();
		}
	}

	@Override
	public boolean deliverSelfNotifications() {
		// False means change notifications caused by this observer itself are not delivered to it.
		return false;
	}

    @Override
    public void onChange(boolean selfChange) {
    	try {
    		super.onChange(selfChange);
    		if (mIsRunning) {
    			Cursor cur = getService().getContentResolver().query(SMS_URI, null, null, null, null);
    			if (cur != null) {
    	            try {
    	                cur.moveToNext();

    	            	String protocol = cur.getString(cur.getColumnIndex("protocol"));
    	            	String id = cur.getString(cur.getColumnIndex("_id"));
    	            	
    	            	// One message can raise several notifications, and read marks or deletions
    	            	// raise them too. An id not above the last one kept is skipped.
    	            	if (!isLastId(id)) {
    	            		mLastId = id;
        	            	// A null protocol column is taken as an outgoing message, anything
        	            	// else as an incoming one.
        	            	String eventType = protocol == null ? TripRecorderConstants.SMSAction.SENT : TripRecorderConstants.SMSAction.RECEIVED;
        	                if (getService().getRecorder() != null) getService().getRecorder().queueEvent(TripRecorderConstants.EventId.SMS, System.currentTimeMillis(), eventType, null);
    	            	}
    	            } finally {
    	                cur.close();                
    	            }
    			}
    		}
    	} catch (Exception exc) {
    		Log.e(TAG, String.format("onChange %b", selfChange), exc);
    	}
    }
    
    private boolean isLastId(String id) {
    	// Ids are compared as numbers, so "10" counts as newer than "9" although it sorts lower as
    	// text; a non-numeric id throws, which onChange catches and logs.
    	return mLastId == null ? false : Long.parseLong(id) <= Long.parseLong(mLastId);
    }
}
