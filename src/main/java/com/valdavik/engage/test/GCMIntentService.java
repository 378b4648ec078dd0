/*
 * Handles Google Cloud Messaging callbacks: registration results, errors and push messages.
 * onMessage picks an action from each message's collapse_key. It can refresh the user's feed,
 * score, configuration or public keys, show a notification, or log out. A service-not-available
 * error schedules an alarm that starts ProcessService with ACTION_RETRY_GCM and doubles a stored
 * backoff; registration and unregistration reset that backoff to the default. Registration results
 * go to the server through UbiRegisterPushTask, and a registration made while logged out is
 * reported and undone.
 */
package com.valdavik.engage.test;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bw.api.ApiAdapterFactory;
import com.bw.extensions.StringExtensions;
import com.valdavik.engage.Constants;
import com.valdavik.engage.MainActivity;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.login.LoginActivity;
import com.valdavik.engage.services.ProcessService;
import com.valdavik.engage.webapi.objects.UbiPublicKeyResults;
import com.valdavik.engage.webapi.objects.UbiRssParameters;
import com.valdavik.engage.webapi.objects.UbiRssResults;
import com.valdavik.engage.webapi.objects.UbiUserResults;
import com.valdavik.engage.webapi.tasks.UbiRegisterPushTask;
import com.valdavik.engage.webapi.tasks.UbiRssTask;
import com.valdavik.engage.webapi.tasks.UbiSecurityTask;
import com.valdavik.engage.webapi.tasks.UbiSettingsTask;
import com.valdavik.engage.webapi.tasks.UbiUserTask;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMConstants;
import com.google.android.gcm.GCMRegistrar;

import java.util.TimeZone;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Matched against the message's collapse_key in onMessage; SCORE_UPDATE and USER_UPDATE lead
	 * to the same score refresh.
	 */
	public static final String
		FEED_UPDATE = "feed_update",
		SCORE_UPDATE = "score_update",
		KEY_UPDATE = "key_update",
		CONFIG_UPDATE = "config_update",
		SHOW_NOTIFICATION = "show_notification",
		FORCE_LOGOUT = "force_logout",
		USER_UPDATE = "user_update";
	/**
	 * Fixed id, so each new push notification replaces the previous one instead of stacking.
	 */
	public static final int PUSH_NOTIFICATION = 398;
	private static final String TAG = "GCMIntentService";
	
	public GCMIntentService() {
		super(UbiSettings.Config.getSenderId());
	}

	@Override
	protected void onError(Context context, String errorId) {
		if (GCMConstants.ERROR_SERVICE_NOT_AVAILABLE.equals(errorId)) {
			long gcmWaitTime = UbiSettings.Config.getGCMBackoffTime();
			// Uses the elapsed-realtime clock to match the ELAPSED_REALTIME alarm below, which
			// fires when the device is next awake rather than waking it.
			long triggerTime = SystemClock.elapsedRealtime() + gcmWaitTime;
	        Intent retry = new Intent(ProcessService.ACTION_RETRY_GCM).setClass(context, ProcessService.class);
	        // ProcessService checks this token before it retries registration.
	        retry.putExtra(Constants.EXTRA_TOKEN, Constants.TOKEN);
	        PendingIntent retryIntent =
	                PendingIntent.getService(context, 0, retry, 0);
	        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
	        // For example, a stored backoff of 30000 retries in 30 s and stores 60000.
	        am.set(AlarmManager.ELAPSED_REALTIME, triggerTime, retryIntent);
	        // double the wait period
	        UbiSettings.Config.setGCMBackoffTime(gcmWaitTime * 2);
		} else {
			// Any other error is only logged and schedules no retry.
			Log.i(TAG, "Received error: " + errorId);
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.e(TAG, "onRecoverableError: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// A missing or unknown collapse_key matches no branch and the message is ignored.
		String type = intent.getStringExtra("collapse_key");
		if (FEED_UPDATE.equals(type)) {
			updateUserRSS();
		} else if (SCORE_UPDATE.equals(type) || USER_UPDATE.equals(type)) {
			updateUserScore();
		} else if (CONFIG_UPDATE.equals(type)) {
			updateConfig();
		} else if (KEY_UPDATE.equals(type)) {
			updatePublicKeys();
		} else if (SHOW_NOTIFICATION.equals(type)) {
			showNotification(context, intent, false);
		} else if (FORCE_LOGOUT.equals(type)) {
			UbiSettings.Config.logOut();
			// disregard the value - only the presence of the extra counts
			if (intent.hasExtra("notify")) showNotification(context, intent, true);
		} 
	}

	@Override
	protected void onRegistered(Context context, String registration) {
		// Resets the backoff so the next service-not-available error starts again from the default
		// wait.
		UbiSettings.Config.setGCMBackoffTime(UbiSettings.Config.DEFAULT_GCM_BACKOFF_TIME);
		// get() blocks this service thread until the server task finishes; an exception from the
		// task or the wait is only logged.
		try {
		    if (LoginActivity.isLoggedIn()) {
				// Use the new id and retrieve current id from server.
				Long id = (new UbiRegisterPushTask(this)).parallelExecute(registration, false).get();
				if (id == null || id == 0) {
					// did not get a good push registration.
					GCMRegistrar.unregister(this);
				}
		    } else {
				// clear server information with old id
		    	(new UbiRegisterPushTask(this)).parallelExecute(UbiSettings.Config.getPushRegisterId(), registration, true);
		    	// Logged out: the server is told to clear both the old and the new id, and then
		    	// the device registration is dropped.
		    	GCMRegistrar.unregister(this);
		    }
		} catch (Exception e) {
			Log.e(TAG, "onRegistered", e);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registration) {
		// Resets the backoff, then asks the server to clear the stored id and the one just
		// unregistered.
		UbiSettings.Config.setGCMBackoffTime(UbiSettings.Config.DEFAULT_GCM_BACKOFF_TIME);
		(new UbiRegisterPushTask(this)).parallelExecute(UbiSettings.Config.getPushRegisterId(), registration, true);
	}
	
	private void updatePublicKeys() {
		// Keys are stored only for a non-null result with an empty error message; otherwise the
		// current keys stay.
		UbiPublicKeyResults results = UbiSecurityTask.downloadPublicKeys();
        if (results != null && StringExtensions.isNullOrEmpty(results.getErrorMsg())) {
			UbiSettings.Config.setPublicKey(results);
        }		
	}

	private void updateConfig() {
		// Starts the settings task without waiting for a result, unlike the score and feed
		// updates.
		new UbiSettingsTask(this, false).parallelExecute();
	}

	@SuppressLint("CommitPrefEdits")
	private void updateUserScore() {
		UbiUserResults result = null;
		try {
			// Blocks until the task finishes; on failure result stays null and the stored name and
			// score are left unchanged.
			result = (new UbiUserTask(this, true)).parallelExecute().get();
		} catch (Exception e) {
			Log.e(TAG, "updateUserScore", e);
		}
		if (result != null) {
			if (StringExtensions.isNullOrEmpty(result.getErrorMsg())) {
				// update preferences.
				SharedPreferences prefs = UbiSettings.Config.getPreferences();
				SharedPreferences.Editor e = prefs.edit();
				String cachedDisplayName = result.getDisplayName();
				e.putString(UbiSettings.Config.USER_DISPLAY_NAME, cachedDisplayName);
				// The score is stored as text, or null when the server returns none.
				e.putString(UbiSettings.Config.USER_SCORE, result.getScore() == null ? null :
						result.getScore().toString());
				// Changes are applied through the adapter instead of a commit here, which is why
				// the CommitPrefEdits lint warning is suppressed.
				ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(e);
			}
		}
	}
	
	/**
	 * The offset is the device zone's current UTC offset in milliseconds with daylight saving
	 * included, e.g. 3600000 for UTC+1.
	 */
	private void updateUserRSS() {
		// setup datum for the server
		UbiRssParameters params = new UbiRssParameters(
				UbiSettings.Config.Rss.getUserRssFeedHash(),
				UbiRssParameters.RSSTypes.USER,
				TimeZone.getDefault().getOffset(System.currentTimeMillis()));
		UbiRssTask rssTask = new UbiRssTask(this, true);
		// call server
		UbiRssResults results = null;
		try {
			results = rssTask.parallelExecute(params).get();
		} catch (Exception e) {
			Log.e(TAG, "updateUserRSS", e);
		}		
		// With no result at all, only the feed timer moves to now; a server error is logged and
		// the stored feed is kept.
		if (results != null) {
			if (StringExtensions.isNullOrEmpty(results.getErrorMsg())) {
				UbiSettings.Config.Rss.setUserRssFeed(results, true);
			} else {
				Log.e(TAG, "rssReceiver - " + results.getErrorMsg());
			}
		} else {
			UbiSettings.Config.Rss.setUserRssFeedTimerToNow();
		}
		
	}

	private void showNotification(Context context, Intent intent, boolean force) {
		boolean notify = UbiSettings.Preferences.notificationsEnabled();
		// force bypasses the notifications preference; onMessage passes true only for a forced
		// logout carrying the notify extra.
		if (force || notify) {
			String title = intent.getStringExtra("title");
			String content = intent.getStringExtra("content");
			// Without a title nothing is shown, even when forced.
			if (!StringExtensions.isNullOrEmpty(title)) {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentIntent(PendingIntent.getActivity(this, 0,
					new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_64));
				if (!StringExtensions.isNullOrEmpty(content)) builder.setContentText(content);
				if (UbiSettings.Preferences.notificationVibrateEnabled())
					builder.setVibrate(new long[] { 0, 500 });
				Uri ringer = UbiSettings.Preferences.getNotificationRingtoneUri();
				if (ringer != null)
					builder.setSound(ringer, AudioManager.STREAM_NOTIFICATION);
				NotificationManager notificationManager =
					        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(PUSH_NOTIFICATION, builder.build());
			}
		}
	}

}
