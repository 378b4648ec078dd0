/*
 * Handles Google Cloud Messaging callbacks: registration and unregistration results, errors, and
 * incoming messages. onMessage dispatches on the message's collapse_key extra to refresh the user
 * feed, the user score and display name, the server settings or the public keys, to log out, or to
 * post a status-bar notification. Several refreshes block this service's worker thread by calling
 * get() on a task started with parallelExecute, then write the results into preferences held by
 * Config. A service-unavailable error schedules a retry through ProcessService and doubles the
 * stored backoff, and each registration callback resets that backoff to its default.
 */
package com.valdavik.engage;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bw.api.ApiAdapterFactory;
import com.bw.extensions.StringExtensions;
import com.valdavik.engage.UbiSettings.Config;
import com.valdavik.engage.UbiSettings.Preferences;
import com.valdavik.engage.login.LoginActivity;
import com.valdavik.engage.services.ProcessService;
import com.valdavik.engage.test.R;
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
	private static final String TAG = "GCMIntentService";

	/**
	 * Collapse keys that onMessage compares against; SCORE_UPDATE and USER_UPDATE both lead to the
	 * same score refresh.
	 */
	public static final String CONFIG_UPDATE = "config_update";
	public static final String FEED_UPDATE = "feed_update";
	public static final String USER_UPDATE = "user_update";
	public static final String KEY_UPDATE = "key_update";
	public static final String SCORE_UPDATE = "score_update";
	public static final String SHOW_NOTIFICATION = "show_notification";
	public static final String FORCE_LOGOUT = "force_logout";
	
	/**
	 * Fixed notification id, so each pushed notification replaces the previous one in the status
	 * bar instead of adding another.
	 */
	public static final int PUSH_NOTIFICATION = 398;


	public GCMIntentService() {
		// The sender id is read from Config once, when the service instance is constructed.
		super(Config.getSenderId());
	}

	@Override
	protected void onError(Context context, String errorId) {
		// Only ERROR_SERVICE_NOT_AVAILABLE is retried; any other error id is only logged.
		if (GCMConstants.ERROR_SERVICE_NOT_AVAILABLE.equals(errorId)) {
			long backoffTime = Config.getGCMBackoffTime();
			// The elapsedRealtime base matches the ELAPSED_REALTIME alarm type below, so
			// wall-clock changes do not move the retry, though this alarm type does not wake a
			// sleeping device.
			long when = SystemClock.elapsedRealtime() + backoffTime;

			Intent retryIntent = new Intent(
					ProcessService.ACTION_RETRY_GCM).setClass(context, ProcessService.class);
			retryIntent.putExtra(Constants.EXTRA_TOKEN, Constants.TOKEN);
			// Request code 0 with an identical intent yields the same PendingIntent, and
			// AlarmManager.set replaces an alarm holding an equal PendingIntent, so repeated
			// errors leave a single pending retry.
			PendingIntent retryPendingIntent = PendingIntent.getService(
					context, 0, retryIntent, 0);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			am.set(AlarmManager.ELAPSED_REALTIME, when, retryPendingIntent);
			
			// Doubles the delay for the next failure: a stored backoff of 3000 ms schedules this
			// retry 3000 ms out and the next one 6000 ms out, until onRegistered or onUnregistered
			// resets it.
			backoffTime = backoffTime * 2;
			Config.setGCMBackoffTime(backoffTime);
		} else {
			Log.i(TAG, "Received error: " + errorId);
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.e(TAG, "onRecoverableError: " + errorId);
		// Logs the error, then returns the base class's decision on whether the library retries.
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Each comparison calls equals on a constant, so a missing key is null-safe; an
		// unrecognised or missing key does nothing.
		String collapseKey = intent.getStringExtra("collapse_key");
		if (FEED_UPDATE.equals(collapseKey)) {
			updateUserRSS();
		} else if (SCORE_UPDATE.equals(collapseKey) || USER_UPDATE.equals(collapseKey)) {
			updateUserScore();
		} else if (CONFIG_UPDATE.equals(collapseKey)) {
			updateConfig();
		} else if (KEY_UPDATE.equals(collapseKey)) {
			updatePublicKeys();
		} else if (SHOW_NOTIFICATION.equals(collapseKey)) {
			showNotification(context, intent, false);
		} else if (FORCE_LOGOUT.equals(collapseKey)) {
			// Logout happens first; a notification follows only if the message carries a "notify"
			// extra, and it passes forced=true so it appears even when the user turned
			// notifications off.
			Config.logOut();
			if (intent.hasExtra("notify")) {
				showNotification(context, intent, true);
			}
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// A successful registration resets the backoff, so a later service error starts again from
		// the default delay.
		Config.setGCMBackoffTime(Config.DEFAULT_GCM_BACKOFF_TIME);
		try {
			// When logged in, the new id is sent to the server and the thread blocks on the
			// result; a null or zero result unregisters the device from GCM.
			if(LoginActivity.isLoggedIn()){
				// User is logged in, let's update their registration
				Long res = new UbiRegisterPushTask(this)
				.parallelExecute(registrationId, false).get();
				if(res == null || res == 0){
					// Result is null or 0 so we will unregister.
					GCMRegistrar.unregister(this);
				}
				
			}
			else {
				// When not logged in, the stored push id and the new id are sent with the flag
				// true without waiting for the result, and the device then unregisters from GCM.
				new UbiRegisterPushTask(this).parallelExecute(Config.getPushRegisterId(), registrationId, true);
				GCMRegistrar.unregister(this);
			}
		} catch (Exception e) {
			// Any failure in the task or in get() is logged and not retried.
			Log.e(TAG, "onRegistered", e);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// Resets the backoff, then reports the stored push id and the dropped id to the server
		// with the flag true, without waiting for the result.
		Config.setGCMBackoffTime(Config.DEFAULT_GCM_BACKOFF_TIME);
		new UbiRegisterPushTask(this).parallelExecute(Config.getPushRegisterId(),
				registrationId, true);
	}
	
	private void updatePublicKeys(){
		// The download runs synchronously on this worker thread; keys are replaced only when a
		// result came back with an empty error message, so a failed download keeps the previous
		// keys.
		UbiPublicKeyResults res = UbiSecurityTask.downloadPublicKeys();
		if(res != null && StringExtensions.isNullOrEmpty(res.getErrorMsg())){
			Config.setPublicKey(res);
		}
	}
	
	private void updateConfig(){
		new UbiSettingsTask(this, false).parallelExecute();
	}
	
	/**
	 * The lint warning is suppressed because the editor is handed to applyPreferenceChanges
	 * instead of being committed in this method.
	 */
	@SuppressLint("CommitPrefEdits")
	private void updateUserScore(){
		UbiUserResults res = null;
		try {
			// Blocks until the user task finishes; an exception leaves res null and nothing is
			// written.
			res = new UbiUserTask(this, true).parallelExecute().get();
		} catch (Exception e) {
			Log.e(TAG, "updateUserScore", e);
		} 
		if(res != null){
			if(StringExtensions.isNullOrEmpty(res.getErrorMsg())){
				SharedPreferences prefs = Config.getPreferences();
				SharedPreferences.Editor editor = prefs.edit();
				
				String displayName = res.getDisplayName();
				editor.putString(Config.USER_DISPLAY_NAME, displayName);
				// A null score is stored as a null string; otherwise its toString() value is
				// stored.
				editor.putString(Config.USER_SCORE, 
						res.getScore() == null ? null : res.getScore().toString());
				
				// The display name and the score are applied together in one editor batch.
				ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
			}
		}
	}
	
	private void updateUserRSS(){
		// The offset is the device zone's current offset from UTC in milliseconds, including
		// daylight saving; for UTC+2 it is 7200000.
		UbiRssParameters params = new UbiRssParameters(Config.Rss.getUserRssFeedHash(),
				UbiRssParameters.RSSTypes.USER, TimeZone.getDefault().getOffset(System.currentTimeMillis()));

		UbiRssTask task = new UbiRssTask(this, true);

		UbiRssResults res = null;
		try {
			res = task.parallelExecute(params).get();
		} catch (Exception e) {
			Log.e(TAG, "updateUserRSS", e);
		}
		if (res != null) {
			// An empty error message means success and the feed is stored; an error is only logged
			// and the stored feed is left unchanged.
			if (StringExtensions.isNullOrEmpty(res.getErrorMsg())) {
				Config.Rss.setUserRssFeed(res, true);
			} else {
				Log.e(TAG, "rssReceiver - " + res.getErrorMsg());
			}
		} else {
			// A null result comes from a failed or interrupted task; only the feed timer is reset,
			// to the current time.
			Config.Rss.setUserRssFeedTimerToNow();
		}
	}
	
	private void showNotification(Context context, Intent intent, boolean forced){
		// forced bypasses the user's enable setting, but a missing or empty title still suppresses
		// the notification.
		final boolean enabled = Preferences.notificationsEnabled();
		if(forced || enabled){
			String title =  intent.getStringExtra("title");
			String content = intent.getStringExtra("content");
			if(!StringExtensions.isNullOrEmpty(title)){
				// Tapping the notification opens MainActivity; with request code 0,
				// FLAG_UPDATE_CURRENT reuses a single PendingIntent.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
				
				// The large icon is set only on Honeycomb and later.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_64);
					builder.setLargeIcon(icon);
				}
				
				if(!StringExtensions.isNullOrEmpty(content)){
					builder.setContentText(content);
				}
				
				if(Preferences.notificationVibrateEnabled()){
					// Pattern of a 0 ms delay followed by 500 ms of vibration.
					builder.setVibrate(new long[]{0, 500});
				}
				
				Uri ringTone = Preferences.getNotificationRingtoneUri();
				// With no ringtone URI, no sound is set on the builder.
				if(ringTone != null){
					builder.setSound(ringTone, AudioManager.STREAM_NOTIFICATION);
				}
				
				NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mgr.notify(PUSH_NOTIFICATION, builder.build());
			}
		}
	}

}
