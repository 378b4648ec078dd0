/*
 * Records one trip at a time as an Android service. A start intent takes a partial wake lock and
 * checks the battery. It then creates and stores a TripDetails row, starts a TripRecorderHandler
 * and the sensor components, and finally broadcasts, notifies and calls the callbacks. A stop
 * intent, onDestroy, or a failed check in keepRunning undoes this: it stops the components, waits
 * for the recorder to drain and quits it, then broadcasts a summary bundle and shows a summary
 * notification. Bound clients reach the instance through TripRecorderBinder to read state and
 * register TripRecorderCallback listeners. mIsRecording and mIsStopping together reject a second
 * start or a nested stop.
 */
package com.valdavik.engage.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bw.classes.date.TimeSpan;
import com.bw.extensions.StringExtensions;
import com.valdavik.engage.MainActivity;
import com.valdavik.engage.TripData.DaoSession;
import com.valdavik.engage.TripData.TripDetails;
import com.valdavik.engage.UbiApplication;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.UnitConversions;
import com.valdavik.engage.recorder.component.TripBatteryComponent;
import com.valdavik.engage.recorder.component.TripCallStateComponent;
import com.valdavik.engage.recorder.component.TripHeadsetComponent;
import com.valdavik.engage.recorder.component.TripLocationComponent;
import com.valdavik.engage.recorder.component.TripSMSComponent;
import com.valdavik.engage.services.ProcessService;
import com.valdavik.engage.test.R;
import com.valdavik.engage.util.BluetoothUtil;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class TripRecorderService extends Service {

	private static final String TAG = "TripRecorderService";
	
	/**
	 * Created fresh for each trip in startTripRecording and set back to null after quit in
	 * stopTripRecording, so getRecorder returns null whenever no trip is recording.
	 */
	private volatile TripRecorderHandler mRecorder;
	private TripDetails mCurrentTrip;
	private DaoSession mDaoSession;

	/**
	 * Created in onCreate and set to null in onDestroy. getCallbacks hands out this live list
	 * itself, so changes made by callers affect who gets notified.
	 */
	private volatile ArrayList<TripRecorderCallback> mCallbacks;

	/**
	 * True from the start of startTripRecording until the recorder has quit in stopTripRecording.
	 * Start refuses while this or mIsStopping is set, and stop refuses unless this is set and
	 * mIsStopping is not.
	 */
	private boolean mIsRecording;
	private boolean mIsStopping;
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Kept from the start of a trip so that the stop bundle can report it alongside the stop
	 * reason.
	 */
	private String mStartReason;

	private TripLocationComponent mLocationComponent;
	private TripBatteryComponent mBatteryComponent;
	private TripSMSComponent mSMSComponent;
	private TripCallStateComponent mCallStateComponent;
	private TripHeadsetComponent mHeadsetComponent;
	
	/**
	 * Built in onCreate, so it posts to the service's main thread. keepRunning uses it to run
	 * stops there instead of on the caller's thread.
	 */
	private Handler mHandler;

	public TripRecorderHandler getRecorder() {
		return mRecorder;
	}

	public boolean isRecording() {
		return this.mIsRecording;
	}

	public TripDetails getCurrentTrip() {
		return this.mCurrentTrip;
	}

	/**
	 * Returns null when no location component exists, which is the case before the first start and
	 * after each stop.
	 */
	public synchronized ArrayList<LatLng> getMapPoints() {
		ArrayList<LatLng> result = null;
		if (this.mLocationComponent != null) {
			result = this.mLocationComponent.getMapPoints();
		}
		return result;
	}

	public synchronized ArrayList<TripRecorderCallback> getCallbacks() {
		return mCallbacks;
	}

	/**
	 * Recreates the list if onDestroy has set it to null. The contains check drops duplicate
	 * registrations, so each callback hears each event once.
	 */
	public synchronized void setCallback(TripRecorderCallback callback) {
		if (mCallbacks == null) {
			mCallbacks = new ArrayList<TripRecorderCallback>();
		}
		if (!mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	/**
	 * Does nothing when the list is null or the callback was never registered.
	 */
	public synchronized void removeCallback(TripRecorderCallback callback) {
		if (mCallbacks == null)
			return;
		if (mCallbacks.contains(callback)) {
			mCallbacks.remove(callback);
		}
	}
	
	public Handler getHandler() {
		return mHandler;
	}

	public DaoSession getDaoSession() {
		return mDaoSession;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();

		mHandler = new Handler();
		// Made here so that callbacks registered right after binding have a list to join before
		// any trip starts.
		mCallbacks = new ArrayList<TripRecorderCallback>();
	}

	private final IBinder mBinder = new TripRecorderBinder();

	/**
	 * Hands bound clients this service object itself, so they call its methods directly in the
	 * same process.
	 */
	public class TripRecorderBinder extends Binder {
		public TripRecorderService getService() {
			return TripRecorderService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, String.format("onStartCommand %d %d %s", flags, startId, intent));
		super.onStartCommand(intent, flags, startId);
		handleCommand(intent);
		// With START_STICKY the system may restart the service with a null intent, and
		// handleCommand ignores null intents.
		return START_STICKY;
	}

	@Override
	public void onLowMemory() {
		Log.d(TAG, "onLowMemory");
		super.onLowMemory();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTrimMemory(int level) {
		Log.d(TAG, "onTrimMemory");
		super.onTrimMemory(level);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Ends any trip in progress with SHUTDOWN; when nothing is recording, the call returns at
		// once.
		stopTripRecording(TripRecorderConstants.StopReason.SHUTDOWN);
		mCallbacks.clear();
		mCallbacks = null;
	}
	
	/**
	 * Runs the battery check first. The location check runs only if the battery check returned
	 * null; any other battery result, even an empty string, skips it. Returns false only while
	 * recording with a non-empty reason, for example when the battery returns null and the
	 * location check returns a reason; the stop is then posted to mHandler and runs after this
	 * call returns. Returns true in all other cases, including when nothing is recording. Any
	 * exception makes it return false without scheduling a stop.
	 */
	public boolean keepRunning(int eventId) {
		boolean result = false;
		try {
			String reason = null;
			if (mBatteryComponent != null) {
				reason = mBatteryComponent.performCheck(eventId);
			}
			if (reason == null && mLocationComponent != null) {
				reason = mLocationComponent.performCheck(eventId);
			}
			if (mIsRecording && !StringExtensions.isNullOrEmpty(reason)) {
				final String r = reason;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						stopTripRecording(r);
					}
				});
			} else {
				result = true;
			}
		} catch (Exception ex) {
			Log.e(TAG, String.format("keepRunning %d", eventId), ex);
		}
		return result;
	}

	/**
	 * The DAO session is fetched on the first non-null intent, before any start, because
	 * createNewTrip needs it. Actions other than start and stop are ignored.
	 */
	private void handleCommand(Intent intent) {
		try {
			if (intent == null)
				return;
			if (mDaoSession == null) {
				mDaoSession = UbiApplication.getDaoSession();
			}
			if (TripRecorderConstants.ACTION_START_TRIP_RECORDING.equals(intent
					.getAction())) {
				String reason = intent
						.getStringExtra(TripRecorderConstants.EXTRA_START_REASON);
				// A start intent without a reason is recorded as UNKNOWN, and the stop branch
				// below does the same with the stop constant.
				if (StringExtensions.isNullOrEmpty(reason)) {
					reason = TripRecorderConstants.StartReason.UNKNOWN;
				}
				startTripRecording(reason);
			} else if (TripRecorderConstants.ACTION_STOP_TRIP_RECORDING.equals(intent
					.getAction())) {
				String reason = intent
						.getStringExtra(TripRecorderConstants.EXTRA_STOP_REASON);
				if (StringExtensions.isNullOrEmpty(reason)) {
					reason = TripRecorderConstants.StopReason.UNKNOWN;
				}
				stopTripRecording(reason);
				// Ends the started state after the trip is torn down. Clients still bound keep the
				// service alive.
				stopSelf();
			}
		} catch (Exception ex) {
			Log.e(TAG, String.format("handleCommand %s", intent == null ? ""
					: intent.toString()), ex);
		}
	}

	/**
	 * mIsRecording is set before anything else, so every early stopTripRecording call below
	 * actually tears down whatever has been built so far.
	 */
	private void startTripRecording(String reason) {
		try {
			Log.d(TAG, String.format("startTripRecording %s %b %b", reason,
					mIsRecording, mIsStopping));

			// Determine if the start request is valid
			if (mIsRecording || mIsStopping) {
				return;
			}
			
			// Mark that we are recording
			mIsRecording = true;
			
			// Acquire the wake lock to keep the CPU running while the trip is
			// recording
			acquireWakeLock();

			// check the battery status immediately
			mBatteryComponent = new TripBatteryComponent(this);
			mBatteryComponent.start();
			// A non-null result means the battery state does not allow a trip. In that case stop
			// runs with no recorder and no trip, so callbacks get tripStopped with a null trip and
			// the bundle has no runtime.
			String batteryReason = mBatteryComponent.performCheck(TripRecorderConstants.EventId.START);
			
			if (batteryReason != null) {
				stopTripRecording(batteryReason);
				return;
			}
			
			// The battery component is stopped and reset after the pre-check and then started
			// again below together with the other components.
			mBatteryComponent.stop();
			mBatteryComponent.resetValues();

			// Create a handler for recording
			mRecorder = TripRecorderHandler.createTripRecorder(this);

			// create a new trip
			mCurrentTrip = createNewTrip();
			// createNewTrip returns null when building or inserting the row fails. The recorder
			// made just above then gets its STOP event and is quit by stopTripRecording.
			if (mCurrentTrip == null) {
				stopTripRecording(null);
				return;
			}
			
			// mark the reason we started the trip
			mStartReason = reason;
			
			// queue the start event to the recorder
			getRecorder().queueEvent(TripRecorderConstants.EventId.START,
					System.currentTimeMillis(), reason, null);

			// create listeners
			mLocationComponent = new TripLocationComponent(this);
			// The SMS component comes from a factory method, unlike the other components, which
			// are constructed directly.
			mSMSComponent = TripSMSComponent.createTripSMSComponent(this);
			mCallStateComponent = new TripCallStateComponent(this);
			mHeadsetComponent = new TripHeadsetComponent(this);
			
			// start the components
			mBatteryComponent.start();
			mLocationComponent.start();
			mSMSComponent.start();
			mHeadsetComponent.start();
			mCallStateComponent.start();

			// queue an empty event to the recorder
			getRecorder().queueEvent(TripRecorderConstants.EventId.PING, 0L, null, null); 

			// tell everyone the trip is started
			sendBroadcast(new Intent(TripRecorderConstants.ACTION_TRIP_STARTED)
					.setPackage(getPackageName()));

			// notify the user and our callbacks the trip is started
			presentStartNotification();
			// Callbacks run last, after the broadcast and the start notification, so a listener
			// that queries the service sees the new trip and the recorder.
			if (mCallbacks != null) {
				for (TripRecorderCallback callback : mCallbacks) {
					callback.tripStarted(mCurrentTrip, reason);
				}
			}
			
		} catch (Exception ex) {
			Log.e(TAG, String.format("startTripRecording %s", reason), ex);
			// Any failure partway through start ends in a stop with a null reason, which releases
			// the wake lock and whatever components were already created.
			stopTripRecording(null);
		}
	}

	private void stopTripRecording(String reason) {
		try {
			Log.d(TAG, String.format("stopTripRecording %s %b %b", reason,
					mIsRecording, mIsStopping));
			
			// Verify the trip is recording
			if (!mIsRecording || mIsStopping) {
				return;
			}
			
			// Mark that we are stopping (to prevent case when we get two events which both
			// call this method asynchronously)
			mIsStopping = true;
			
			// Create the broad cast Intent extras
			Bundle tripInfo = null;
			
			// The finally block runs even if teardown throws. In that case tripInfo stays null and
			// the stop notification is shown without trip details, but mIsStopping is still
			// cleared and the wake lock is released.
			try {

				// Stop this trip
				if (mLocationComponent != null) {
					// Components are stopped before the STOP event is queued, so no new sensor
					// events land in the recorder after it.
					mLocationComponent.stop();
				}
				if (mBatteryComponent != null) {
					mBatteryComponent.stop();
				}
				if (mSMSComponent != null) {
					mSMSComponent.stop();
				}
				if (mCallStateComponent != null) {
					mCallStateComponent.stop();
				}
				if (mHeadsetComponent != null) {
					mHeadsetComponent.stop();
				}
				if (mRecorder != null) {
					// The stop event carries the stop reason, the mirror of the start event queued
					// with the start reason.
					getRecorder().queueEvent(TripRecorderConstants.EventId.STOP,
							System.currentTimeMillis(), reason, null);
					// Drops pending pings such as the empty event queued at start; the stop event
					// itself stays queued.
					getRecorder().removeMessages(TripRecorderConstants.EventId.PING); // Remove dangling events
					// wait until the recorder has handled everything queued so far
					Semaphore semaphore = new Semaphore(0);
					getRecorder().post(new Runnable() {
						@Override
						public void run() {
							semaphore.release();
						}
					});
					try {
						// Blocks the stopping thread until the runnable runs on the recorder's
						// thread. If the thread is interrupted, the wait ends early and quit still
						// happens.
						semaphore.acquire();
					} catch (InterruptedException ex) {
						;
					}
					mRecorder.quit();
					mRecorder = null;
				}

				// We aren't recording anymore
				mIsRecording = false;

				// Remember the stop location if necessary
				if ((mLocationComponent != null)
						&& (mLocationComponent.getLastCheckedLocation() != null)
						&& ((TripRecorderConstants.StopReason.NO_MOVEMENT.equals(reason))
								|| (TripRecorderConstants.StopReason.BAD_ACCURACY.equals(reason)) || (TripRecorderConstants.StopReason.HANDS_FREE_DISCONNECT
								.equals(reason)))) {
					// A stop spot is saved only for NO_MOVEMENT, BAD_ACCURACY and
					// HANDS_FREE_DISCONNECT, and only when a last checked location exists. That
					// location is read before the component field is cleared below.
					StopSpotsUtil.addLocation(mLocationComponent
							.getLastCheckedLocation());
				}

				// Create the broad cast Intent extras
				tripInfo = this.createTripInfoBundle(reason);

				// Notify tools that trip was stopped
				sendBroadcast(new Intent(TripRecorderConstants.ACTION_TRIP_STOPPED)
						.setPackage(getPackageName())
						.putExtras(tripInfo));

				// notify java callbacks
				if (mCallbacks != null) {
					// Callbacks still receive the trip object here, because it is cleared only
					// after this loop.
					for (TripRecorderCallback callback : mCallbacks) {
						callback.tripStopped(mCurrentTrip, reason);
					}
				}

				// release the components
				mLocationComponent = null;
				mBatteryComponent = null;
				mSMSComponent = null;
				mCallStateComponent = null;
				// Clearing the trip makes getCurrentTrip return null once stopped, and clearing
				// the location field makes getMapPoints return null.
				mCurrentTrip = null;

			} finally {

				// Release the wake lock
				releaseWakeLock();
				
				// Done stopping
				mIsStopping = false;

				// Check for Uploads
				startService(new Intent(this, ProcessService.class)
						.setAction(ProcessService.ACTION_CHECK_UPLOADS));

				// Notify the user that we've stopped
				presentStopNotification(tripInfo);
			}
		} catch (Exception ex) {
			Log.e(TAG, String.format("stopTripRecording %s", reason), ex);
		}
	}

	/**
	 * Location extras are added only while the location component still exists, which holds when
	 * stopTripRecording calls this. Any exception makes it return null.
	 */
	private Bundle createTripInfoBundle(String reason) {
		Bundle bundle = null;
		try {
			bundle = new Bundle();

			bundle.putString(TripRecorderConstants.EXTRA_START_REASON, mStartReason);

			if (mLocationComponent != null) {
				bundle.putParcelable(TripRecorderConstants.EXTRA_LAST_LOCATION, mLocationComponent.getLastLocation());
				bundle.putParcelable(TripRecorderConstants.EXTRA_LAST_DISTANCE_LOCATION, mLocationComponent.getLastDistanceLocation());
				bundle.putParcelable(TripRecorderConstants.EXTRA_LAST_CHECKED_LOCATION, mLocationComponent.getLastCheckedLocation());
				bundle.putDouble(TripRecorderConstants.EXTRA_DISTANCE, mLocationComponent.getTotalDistance());
			}

			if (mCurrentTrip != null) {
				// Runtime is in milliseconds since the stored start date; for example, a trip
				// started 25 minutes 30 seconds ago gives 1,530,000.
				bundle.putLong(TripRecorderConstants.EXTRA_RUNTIME, System.currentTimeMillis()- mCurrentTrip.getStartDate().getTime());
			}

			// The raw offset is in milliseconds and ignores daylight saving time.
			bundle.putInt(TripRecorderConstants.EXTRA_LAST_TIMEZONE, TimeZone.getDefault().getRawOffset());

			bundle.putString(TripRecorderConstants.EXTRA_STOP_REASON, reason);

		} catch (Exception ex) {
			Log.e(TAG, String.format("createTripInfoBundle %s", reason), ex);
			bundle = null;
		}
		return bundle;
	}
	
	/**
	 * Cancels the last stop notification first. When notifications are off and foreground mode is
	 * off, nothing is shown at all.
	 */
	@SuppressLint("InlinedApi")
	private void presentStartNotification() {
		try {

			// cancel the stop notification
			NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Each path cancels the other's notification id.
			notifyMgr.cancel(TripRecorderConstants.NOTIFICATION_STOP);

			// determine if notifications are enabled
			boolean notify = UbiSettings.Preferences.notificationsEnabled();
			boolean foreground = UbiSettings.Config.TripRecorder.getRunAsForeground();

			// don't notify if notifications are disabled
			if (!(notify || foreground)) {
				return;
			}

			// build the notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(foreground ? "Trip is Recording" : "Trip has started")
					.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
							PendingIntent.FLAG_UPDATE_CURRENT));
			// The large icon is set only on Honeycomb and later.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_64);
				builder.setLargeIcon(bitmap);
			}

			if (notify) {
				
				// vibrate the device if requested
				if (UbiSettings.Preferences.notificationVibrateEnabled()) {
					// Three 200 ms buzzes separated by 500 ms pauses, starting immediately.
					builder.setVibrate(new long[] { 0, 200, 500, 200, 500, 200 });
				}

				// play a sound if supported
				Uri uri = UbiSettings.Preferences.getNotificationRingtoneUri();
				if (uri != null) {
					builder.setSound(uri, AudioManager.STREAM_NOTIFICATION);
				}

			}
			
			// Foreground mode attaches an ongoing notification under NOTIFICATION_START. Sound and
			// vibration are added only when user notifications are also enabled.
			if (foreground) {

				// display the notification
				builder.setOngoing(true);
				this.startForeground(TripRecorderConstants.NOTIFICATION_START, builder.build());

			} else if (notify) {
				
				// display the notification
				notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notifyMgr.notify(TripRecorderConstants.NOTIFICATION_START, builder.build());
				
			}
			
		} catch (Exception ex) {
			Log.e(TAG, "presentStartNotification", ex);
		}
	}
	
	/**
	 * Removes the start notification the same way it was shown, through stopForeground in
	 * foreground mode and cancel otherwise. It then shows a summary under NOTIFICATION_STOP, which
	 * the next start cancels.
	 */
	private void presentStopNotification(Bundle tripInfo) {
		try {

			// get the desired notification strategy
			boolean foreground = UbiSettings.Config.TripRecorder.getRunAsForeground();
			
			// Stop running as foreground
			if (foreground) {
	
				// stop foreground
				this.stopForeground(true);
				
			} else {

				// cancel the start notification
				NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notifyMgr.cancel(TripRecorderConstants.NOTIFICATION_START);
				
			}

			// determine if notifications are enabled
			boolean notify = UbiSettings.Preferences.notificationsEnabled();
			
			// Present a stopped notification
			if (notify) {
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle("Trip has ended")
						.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
								PendingIntent.FLAG_UPDATE_CURRENT));
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_64);
					builder.setLargeIcon(bitmap);
				}
	
				// add text is the trip information is available
				if (tripInfo != null) {
					
					// find the distance (meters to miles or kilometers)
					boolean useUS = UbiSettings.Preferences.useEnglishUnits();
					int fmt = useUS ? R.string.trip_end_format_us : R.string.trip_end_format_metric;
					// Reads 0 when the bundle has no distance, which happens when no location
					// component existed at stop time.
					double d = tripInfo.getDouble(TripRecorderConstants.EXTRA_DISTANCE);
					d *= (useUS ? UnitConversions.M_TO_MI
							: UnitConversions.M_TO_KM);
	
					// create the time
					TimeSpan ts = new TimeSpan((int) tripInfo.getLong(TripRecorderConstants.EXTRA_RUNTIME));
					// Locale.US keeps the digits ASCII, and %02d zero-pads each part, so 0 hours,
					// 25 minutes and 30 seconds give 00:25:30.
					String text = String.format(Locale.US, "%02d:%02d:%02d", ts.getHours(), ts.getMinutes(), ts.getSeconds());
	
					// add the notification information
					builder.setContentInfo(String.format(this.getString(fmt),d, text));
				}
	
				// vibrate the device if requested
				if (UbiSettings.Preferences.notificationVibrateEnabled()) {
					// Two 700 ms buzzes with a 200 ms gap between them.
					builder.setVibrate(new long[] { 0, 700, 200, 700 });
				}
	
				// play a sound if supported
				Uri uri = UbiSettings.Preferences.getNotificationRingtoneUri();
				if (uri != null) {
					builder.setSound(uri, AudioManager.STREAM_NOTIFICATION);
				}
	
				// display the notification
				NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notifyMgr.notify(TripRecorderConstants.NOTIFICATION_STOP, builder.build());
			}

		} catch (Exception ex) {
			Log.e(TAG, "presentStopNotification", ex);
		}
	}

	/**
	 * A partial wake lock keeps the CPU running while the screen is off. An existing lock object
	 * is reused and acquired only if not already held. Without a timeout it stays held until
	 * releaseWakeLock runs in the stop's finally block.
	 */
	private void acquireWakeLock() {
		try {
			PowerManager mgr = (PowerManager) this
					.getSystemService(Service.POWER_SERVICE);
			if (mgr == null) {
				Log.e(TAG, "Power manager not found!");
				return;
			}
			if (mWakeLock == null) {
				mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						TAG);
				if (mWakeLock == null) {
					Log.e(TAG, "Could not create wake lock (null).");
					return;
				}
			}
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
				if (!mWakeLock.isHeld()) {
					Log.e(TAG, "Could not acquire wake lock.");
				}
			}
		} catch (RuntimeException ex) {
			Log.e(TAG, "acquireWakeLock", ex);
		}
	}

	/**
	 * Releases and clears the lock only when it is held, so the next start builds a new one. A
	 * lock that is not held keeps its object.
	 */
	private void releaseWakeLock() {
		try {
			if ((this.mWakeLock != null) && (this.mWakeLock.isHeld())) {
				this.mWakeLock.release();
				this.mWakeLock = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, "releaseWakeLock", ex);
		}
	}

	/**
	 * Fills the row with app, device, OS and user identifiers plus a random UUID record id. The
	 * start date set here is what createTripInfoBundle measures runtime from. Any failure,
	 * including an insert error, makes it return null.
	 */
	private TripDetails createNewTrip() {
		TripDetails trip = null;
		try {
			trip = new TripDetails(null);
			trip.setAppBuild(UbiApplication.getAppVersionCode());
			trip.setAppVersion(UbiApplication.getAppVersion());
			trip.setBrand(android.os.Build.BRAND);
			trip.setDeviceName(BluetoothUtil.getLocalBluetoothName());
			trip.setInstallId(UbiSettings.Config.getInstallId());
			trip.setManufacturer(android.os.Build.MANUFACTURER);
			trip.setModel(android.os.Build.MODEL);
			trip.setOsBuildNumber(android.os.Build.DISPLAY);
			trip.setOsName(Integer.toString(android.os.Build.VERSION.SDK_INT));
			trip.setOsVersion(android.os.Build.VERSION.RELEASE);
			trip.setPhoneId(UbiApplication.getAndroidId());
			trip.setRecordId(UUID.randomUUID().toString());
			trip.setStartDate(new Date());
			trip.setUserId(UbiSettings.Config.getUserId());
			mDaoSession.getTripDetailsDao().insert(trip);
		} catch (Exception ex) {
			Log.e(TAG, "createNewTrip", ex);
			trip = null;
		}
		return trip;
	}

}
