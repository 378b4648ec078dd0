package com.valdavik.engage.recorder.component;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.valdavik.engage.DEBUG_UTILS;
import com.valdavik.engage.UbiApplication;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.UnitConversions;
import com.valdavik.engage.recorder.StopSpotsUtil;
import com.valdavik.engage.recorder.TripRecorderConstants;
import com.valdavik.engage.recorder.TripRecorderService;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Listens for GPS fixes during a trip. It sums the distance travelled, keeps map points and queues
 * each fix as a GPS event. performCheck reports "LocationDisabled", "BadAccuracy", "NoMovement"
 * or null.
 */
public class TripLocationComponent extends TripComponent implements LocationListener {
	private static final String TAG = "TripLocationComponent";

	private LocationManager mLocationManager;
	private boolean mIsRunning = false;
	private boolean mEnabled = true;
	private Location mLastLocation;
	private Location mLastCheckedLocation;
	private Location mLastDistanceLocation;
	private Location mLastCutoffLocation;
	private double mTotalDistance;
	private int mBadAccuracyCount;
	private volatile ArrayList<LatLng> mMapPoints;
	
	// HandlerThread created internally when a looper is not explicitly provided
	private HandlerThread mHandlerThread;
	
	private Looper mLooper;
	
	public Location getLastLocation() { return mLastLocation; }
	public Location getLastCheckedLocation() { return mLastCheckedLocation; }
	public Location getLastDistanceLocation() { return mLastDistanceLocation; }
	public double getTotalDistance() { return mTotalDistance; }
	public synchronized ArrayList<LatLng> getMapPoints() { return mMapPoints; }
	
	/**
	 * When a looper is supplied, fixes are delivered on it and stop() leaves it alone. Otherwise
	 * start() creates and owns its own thread.
	 */
	public TripLocationComponent(TripRecorderService service, Looper looper) {
		this(service);
		mLooper = looper;
	}
	
	public TripLocationComponent(TripRecorderService service) {
		super(service);
	}
	
	@Override
	public void start() {
		super.start();
		try {
			mIsRunning = true;
			// All per-trip state is reset, so a restarted component begins with zero distance and
			// an empty map.
			mLastLocation = mLastCheckedLocation = mLastDistanceLocation = null;
			mBadAccuracyCount = 0;
			mTotalDistance = 0;
			mMapPoints = new ArrayList<LatLng>();

			// Create a looper thread if none was provided
			if (mLooper == null) {
				mHandlerThread = new HandlerThread("TripRecorderGPS");
				mHandlerThread.start();
				mLooper = mHandlerThread.getLooper();
			}

			mLocationManager = (LocationManager)getService().getSystemService(Context.LOCATION_SERVICE);
			if (mLocationManager != null) {
				mEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				// A minimum time and distance of 0 request every fix the provider produces.
				// Callbacks run on mLooper, not on the caller's thread.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, mLooper);
			} else {
				mEnabled = false;
			}
		} catch (Exception exc) {
			Log.e(TAG, "start", exc);
		}
	}

	@Override
	public void stop() {
		super.stop();

		try {
			mIsRunning = false;
			if (mLocationManager != null) mLocationManager.removeUpdates(this);
			if (mHandlerThread != null) {
				mHandlerThread.quit();
				mHandlerThread = null;
				// Only a looper this class created is dropped; a supplied one is kept for the next
				// start().
				mLooper = null;
			}
			mMapPoints.clear();
		} catch (Exception exc) {
			Log.e(TAG, "stop", exc);
		}
	}
	
	@Override
	public String performCheck(int eventType) {
		String result = null;
		try {
			if (mIsRunning) {
				if (!mEnabled) result = TripRecorderConstants.StopReason.LOCATION_DISABLED;
				else {
					// A ping checks for missing fixes and a GPS event checks accuracy. The stop check
					// runs for every type whenever neither of these reported anything.
					if (eventType == TripRecorderConstants.EventId.PING) result = checkNoUpdates();
					else if (eventType == TripRecorderConstants.EventId.GPS) result = checkGPSAccuracy();
					if (result == null) result = checkStoppedMoving();
				}
			}
		} catch (Exception exc) {
			Log.e(TAG, "performCheck", exc);
			result = null;
		}
		return result;
	}
	
	private String checkNoUpdates() {
		long startTimestamp = getService().getCurrentTrip().getStartDate().getTime();
		// With no fix yet, trip start plus 60 s stands in for the last update. With a 120 s limit,
		// "BadAccuracy" comes 180 s after start.
		long lastUpdateTimestamp = mLastLocation == null ? startTimestamp + UnitConversions.Time.MIN_TO_MS : mLastLocation.getTime();		
		long timespan = System.currentTimeMillis() - lastUpdateTimestamp;
		if (timespan > UbiSettings.Config.TripRecorder.getMaxNoUpdateTime(UbiApplication.getHasSelectedHandsFree())) return TripRecorderConstants.StopReason.BAD_ACCURACY;
		return null;
	}
	
	private String checkGPSAccuracy() {
		if (mLastLocation == null) return null;
		// Only consider poor GPS accuracy if it has been 
		// enabled for at least 60 seconds
		long startTimestamp = getService().getCurrentTrip().getStartDate().getTime();
		long ts = System.currentTimeMillis() - startTimestamp;
		if (ts > UnitConversions.Time.MIN_TO_MS) {
			double minAccuracy = UbiSettings.Config.TripRecorder.getMaxAccuracy();
			// If GPS accuracy is bad for the last N records, report it
			if (!mLastLocation.hasAccuracy() || mLastLocation.getAccuracy() >= minAccuracy) mBadAccuracyCount++;
			else mBadAccuracyCount = 0;
			// Missing accuracy counts as bad. Any good fix resets the count, so this fires only
			// after more than the configured number of consecutive bad checks.
			if (mBadAccuracyCount > UbiSettings.Config.TripRecorder.getBadAccuracyCount()) return TripRecorderConstants.StopReason.BAD_ACCURACY;
		}
		return null;
	}

	private String checkStoppedMoving() {
		long now = System.currentTimeMillis();
		// The first fix seen here becomes both the still reference and the segment start, and
		// nothing is reported on this call.
		if (mLastCheckedLocation == null && mLastLocation != null) mLastCheckedLocation = mLastCutoffLocation = mLastLocation;
		else {
			long stillTime = UbiSettings.Config.TripRecorder.getMaxStillTime(UbiApplication.getHasSelectedHandsFree());
			float minMovementConfig = UbiSettings.Config.TripRecorder.getStillDistance();
			float minMovement = minMovementConfig;
			long ts = now - getService().getCurrentTrip().getStartDate().getTime();
			// If we aren't close to the last location, then reset
			// the clock by setting the last location to the current location
			float deltaDistance = 0;
			// Near a known stop spot, the stop-spot time replaces the normal still time.
			if (UbiSettings.Config.TripRecorder.getUseStopSpots() && StopSpotsUtil.isCloseToStopSpots(mLastLocation)) stillTime = UbiSettings.Config.TripRecorder.getStopSpotsTime();
			// During the first minute of a trip, both references just follow the latest fix and
			// nothing is reported.
			if (ts > 60 * 1000) {
				long timespan = ts;
				// Unless both fixes carry accuracy, deltaDistance stays 0 and timespan is the
				// whole trip age. In that case only trip age against stillTime decides.
				if (mLastCheckedLocation != null && mLastCheckedLocation.hasAccuracy() && mLastLocation.hasAccuracy()) {
					// The movement threshold shrinks to the two accuracy radii combined when that
					// is smaller. With a 100 m still distance and accuracies of 20 m and 15 m,
					// moving 35 m counts.
					float checkMovement = mLastCheckedLocation.getAccuracy() + mLastLocation.getAccuracy();
					if (checkMovement < minMovement) minMovement = checkMovement;
					timespan = now - mLastCheckedLocation.getTime();
					deltaDistance = mLastLocation.distanceTo(mLastCheckedLocation);
				}
				// The reference moves only after a move of at least twice its own accuracy, so GPS
				// jitter does not restart the still timer.
				if (deltaDistance < minMovement && timespan >= stillTime) return TripRecorderConstants.StopReason.NO_MOVEMENT;
				else if (deltaDistance >= minMovement && deltaDistance >= mLastCheckedLocation.getAccuracy() * 2) {
					// We have moved too far the last time we checked, update the existing location
					mLastCheckedLocation = mLastLocation;
				}
				long cutoffTimespan = 0;
				// This is how long we have kept the trip open (aside from sub-"stillTime" stops)
				if (mLastCutoffLocation == null) mLastCutoffLocation = mLastCheckedLocation;
				// The segment uses the unshrunk still distance. Staying inside it for the cutoff
				// still time reports "NoMovement", even when each short stop stayed under
				// stillTime. Clearing the segment start makes the next check start a new segment.
				cutoffTimespan = mLastCutoffLocation == null ? 0 : now - mLastCutoffLocation.getTime();
				// If we have traveled way too far since the start of the current segment,
				// then change the segment location to the current location.
				if (mLastCutoffLocation != null &&
					mLastCutoffLocation.distanceTo(mLastLocation) >= minMovementConfig) {
					mLastCutoffLocation = mLastLocation;
				} else if (cutoffTimespan >= UbiSettings.Config.TripRecorder.getCutoffStillTime()) {
					// We have been in the same general area for too long. Stop this event.
					mLastCutoffLocation = null;
					return TripRecorderConstants.StopReason.NO_MOVEMENT;
				}
			} else mLastCheckedLocation = mLastCutoffLocation = mLastLocation;			
		}
		return null;
	}
	
	@Override
	public void onLocationChanged(Location location) { 
		try {
			if (mIsRunning) {
				// A fix with time 0 gets the system time, so the offset checks and time
				// differences below have a value.
				if (location.getTime() == 0) {
					location.setTime(System.currentTimeMillis());
				}
				if (DEBUG_UTILS.isEmulator() && location != null && mLastLocation != null) {
					// GPS speed is not good on Android Emulator, so recalculate it when we are debugging
					location.setSpeed((float)(location.distanceTo(mLastLocation) / ((location.getTime() - mLastLocation.getTime()) / 1000.0)));
				}
				
				// Get the current and old location times.
				// If the GPS time is off from system time,
				// then shift it by the last timezone offset (at most twice).
				if (mLastLocation == null) {
					// The first fix is only time-corrected and stored. It adds no distance and
					// queues no event.
					long tz = getService().getRecorder().getLastTimezoneOffset();
					boolean backwardsDST = tz < 0;
					long timezoneOffset = tz;
					// With a negative offset, any fix behind system time is shifted later by the
					// offset. With a positive one, only fixes more than 10 s ahead are shifted
					// back. This happens at most twice. With tz = -3600000 and a fix 5 s old, the
					// time gains an hour and the loop stops.
					for (int i = 0; i < 2; i++) {
						long offset = System.currentTimeMillis() - location.getTime();
						// If timezone change is negative (one hour behind) then GPS is off BY THAT MUCH (one hour)
						// If timezone change is positive (one hour ahead) then GPS is off BY THAT MUCH (one hour)
						if (backwardsDST && offset > 0) {
							location.setTime(location.getTime() - timezoneOffset);
							Log.d(TAG, String.format("adjusting GPS offset: w=%b,n=%d,os=%d,tz=%d", backwardsDST, location.getTime(), offset, timezoneOffset));
						} else if (!backwardsDST && offset < -10000) {
							location.setTime(location.getTime() - timezoneOffset);
							Log.d(TAG, String.format("adjusting GPS offset: w=%b,n=%d,os=%d,tz=%d", backwardsDST, location.getTime(), offset, timezoneOffset));
						} else break;
					}
				} else {
					if (location != null && mLastLocation != null) {
						// The second fix anchors the distance chain, and distance is measured from
						// it.
						if (mLastDistanceLocation == null) {
							mLastDistanceLocation = location;
						} else {
							// Only take a distance update if greater than the accuracy of the GPS,
							// otherwise it may be too jittery
							float curDistance = mLastDistanceLocation.distanceTo(location);
							// The larger accuracy is the step threshold. With accuracies of 8 m
							// and 12 m, a 10 m step is ignored, while a 12 m step is added and
							// becomes the new anchor. Only accepted steps become map points.
							float minDistance = mLastDistanceLocation.getAccuracy() > location.getAccuracy() ? mLastDistanceLocation.getAccuracy() : location.getAccuracy();
							if (curDistance >= minDistance) {
								mLastDistanceLocation = location;
								mTotalDistance += curDistance;
								// Add the map point
								try {
									mMapPoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
								} catch (Exception exc2) {
									Log.e(TAG, "update map points", exc2);
								}
							}
						}

						long tz = getService().getRecorder().getLastTimezoneOffset();
						boolean backwardsDST = tz < 0;
						long timezoneOffset = tz;
						// Later fixes are shifted only under a negative offset, and only when
						// older than the previous fix, at most twice.
						for (int i = 0; i < 2; i++) {
							// With a negative offset, a fix older than the last one gets shifted forward.
							boolean gpsForwardError = backwardsDST && mLastLocation.getTime() - location.getTime() > 0;
							if (!gpsForwardError) break;
							location.setTime(location.getTime() - timezoneOffset);
							Log.d(TAG, String.format("adjusting GPS offset: w=%b,o=%d,n=%d,os=%d,tz=%d",
									backwardsDST, mLastLocation.getTime(), location.getTime(), mLastLocation.getTime() - location.getTime(),
								timezoneOffset));
						}
					}

					// Locale.US keeps '.' as the decimal separator on every device. The field
					// order is latitude, longitude, accuracy, bearing, speed, altitude, time,
					// total distance.
					String data = String.format(Locale.US, 
							TripRecorderConstants.EventFormat.GPS, 
							location.getLatitude(), location.getLongitude(), 
							location.getAccuracy(), location.getBearing(), location.getSpeed(), 
							location.getAltitude(), location.getTime(), mTotalDistance);
					Bundle eventData = new Bundle();
					eventData.putDouble("latitude", location.getLatitude());
					eventData.putDouble("longitude", location.getLongitude());
					eventData.putFloat("accuracy", location.getAccuracy());
					eventData.putBoolean("hasaccuracy", location.hasAccuracy());
					eventData.putFloat("bearing", location.getBearing());
					eventData.putBoolean("hasbearing", location.hasBearing());
					eventData.putFloat("speed", location.getSpeed());
					eventData.putBoolean("hasspeed", location.hasSpeed());
					eventData.putDouble("altitude", location.getAltitude());
					eventData.putBoolean("hasaltitude", location.hasAltitude());
					eventData.putLong("time", location.getTime());
					eventData.putDouble("totaldistance", mTotalDistance);
					// The event is stamped with system time, not fix time, and is dropped when
					// there is no recorder.
					if (getService().getRecorder() != null) getService().getRecorder().queueEvent(TripRecorderConstants.EventId.GPS, System.currentTimeMillis(), data, eventData);
				}
				// The fix is stored after time correction, so the next fix is compared against the
				// corrected time.
				mLastLocation = location;
			}
		} catch (Exception exc) {
			String locStr = "";
			if (location != null) locStr = location.toString();
			Log.e(TAG, String.format("onLocationChanged %s", locStr), exc);
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		Log.d(TAG, String.format("onProviderDisabled %s", provider));
		// Only the GPS provider matters, and only while running. start() reads the initial state.
		if (mIsRunning && LocationManager.GPS_PROVIDER.equals(provider)) {
			mEnabled = false;
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(TAG, String.format("onProviderEnabled %s", provider));
		if (mIsRunning && LocationManager.GPS_PROVIDER.equals(provider)) {
			mEnabled = true;
		}	
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(TAG, String.format("onStatusChanged %s %d %s", provider, status, extras));
	}
}
