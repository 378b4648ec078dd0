/*
 * Runs three background actions on the IntentService worker thread: deciding whether stored trips
 * should be uploaded, fetching settings, and retrying push registration. For the upload check it
 * binds to TripRecorderService and blocks the worker on a zero-permit semaphore.
 * onServiceConnected runs on the main thread, does the scan, then releases the worker.
 * mCurrentIntent carries the action from onHandleIntent to that callback. The scan never starts an
 * upload while the recorder is recording, and it reschedules the upload sweep alarm in a finally
 * block.
 */
package com.valdavik.engage.services;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bw.extensions.StringExtensions;
import com.valdavik.engage.Constants;
import com.valdavik.engage.TripData.DaoSession;
import com.valdavik.engage.TripData.TripDetails;
import com.valdavik.engage.UbiApplication;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.recorder.TripRecorderService;
import com.valdavik.engage.util.NetworkUtil;
import com.valdavik.engage.webapi.tasks.UbiSettingsTask;
import com.valdavik.engage.webapi.tasks.UbiUploadTask;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;
import java.util.concurrent.Semaphore;

public class ProcessService extends IntentService implements
	ServiceConnection{
	public static final String
	ACTION_CHECK_UPLOADS = "com.valdavik.engage.services.ProcessService.CHECK_UPLOADS",
	ACTION_GET_SETTINGS =  "com.valdavik.engage.services.ProcessService.GET_SETTINGS",
	ACTION_RETRY_GCM =  "com.valdavik.engage.services.ProcessService.RETRY_GCM";
	private static final String TAG = "ProcessService";
	private Intent mCurrentIntent;
	/**
	 * Created with no permits in onCreate, so each acquire in onHandleIntent waits for exactly one
	 * release from onServiceConnected.
	 */
	private Semaphore mSemaphore;

	public ProcessService() {
		this(TAG);
	}
	
	public ProcessService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mSemaphore = new Semaphore(0);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Kept in a field because onServiceConnected only gets the component and binder, and it
		// needs the action to decide whether to scan.
		mCurrentIntent = intent;
		if (ACTION_CHECK_UPLOADS.equals(intent.getAction())) {
			Intent trip = new Intent(this, TripRecorderService.class);
			// The recorder service is created if it is not already running.
			bindService(trip, this, BIND_AUTO_CREATE);
			try {
				// wait until onServiceConnected has done the scan
				mSemaphore.acquire();
			} catch (InterruptedException e) {
			}
		} else if (ACTION_GET_SETTINGS.equals(intent.getAction())) {
			getSettings();
		} else if (ACTION_RETRY_GCM.equals(intent.getAction())) {
			String token = intent.getStringExtra(Constants.EXTRA_TOKEN);
			// The retry runs only when the extra matches Constants.TOKEN, as set on the alarm
			// intent built in GCMIntentService.onError; without it the action does nothing.
			if (Constants.TOKEN.equals(token)) {
				String registration = GCMRegistrar.getRegistrationId(this);
		        if (StringExtensions.isNullOrEmpty(registration)) {
					GCMRegistrar.register(this, UbiSettings.Config.getSenderId());
		        } else if (UbiSettings.Config.getPushRegisterId() != null){
		        	GCMRegistrar.unregister(this);
		        }
			}
		}
	}

	private void getSettings() {
		
		(new UbiSettingsTask(this)).parallelExecute();
	}

	/**
	 * Called from onServiceConnected on the main thread while the worker waits; it first registers
	 * for push if no registration id is stored.
	 */
	private void scanForUploads(TripRecorderService service) {
		try {
			String registration = GCMRegistrar.getRegistrationId(this);
	        if (StringExtensions.isNullOrEmpty(registration)) {
				GCMRegistrar.register(this, UbiSettings.Config.getSenderId());
	        }
	        if (!service.isRecording()) {
		        // False only when uploads are limited to Wi-Fi and Wi-Fi is down. With Wi-Fi-only
		        // off, the result is true on any network.
		        boolean needUpload = !(UbiSettings.Preferences.uploadWifiOnly() && !NetworkUtil.isWifiConnected());
				// without an allowed connection, upload only if there is too much or too old data
				if (!needUpload) {
					DaoSession session = UbiApplication.getDaoSession();
					int fileCount = (int) session.getTripDetailsDao().count();
					if (fileCount > 0) {
						// how many files?
						int maxFiles = UbiSettings.Config.getMaxUploadCount();
						// With maxFiles 10, 11 stored trips force an upload, while exactly 10
						// falls through to the age check.
						if (fileCount > maxFiles) {
							needUpload = true;
						} else {
							// how old is files?
							long maxSpan = UbiSettings.Config.getMaxUploadTimespan();
							long now = System.currentTimeMillis();
							List<TripDetails> tripDetails = session.getTripDetailsDao().loadAll();
							for (TripDetails trip : tripDetails) {
								// Age is in milliseconds from trip start, so maxSpan is compared
								// in milliseconds: with 86400000, a trip started 25 hours ago
								// (90000000) forces an upload.
								long tripAge = now - trip.getStartDate().getTime();
								if (tripAge > maxSpan) {
									needUpload = true;
									break;
								}
							}
						}
					}
				}
				if (needUpload) {
					(new UbiUploadTask(this)).parallelExecute();
				}
	        }
			// just dispose of the service binding.
			unbindService(this);
		} finally {
			// Rescheduled in finally, so a failing scan still leaves the next sweep scheduled.
			UbiApplication.getUbiApplication().setupUploadSweepAlarm();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder b) {
		if (ACTION_CHECK_UPLOADS.equals(mCurrentIntent.getAction())) {
			TripRecorderService service = ((TripRecorderService.TripRecorderBinder) b).getService();
			scanForUploads(service);
		}
		// Released whether or not a scan ran, so the waiting onHandleIntent returns and the next
		// intent can be handled.
		mSemaphore.release();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

}
