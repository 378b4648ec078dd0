/*
 * Reads and writes the app's settings in two Android SharedPreferences stores. The first is a
 * private file named by TYPE_CONFIG, which holds server-driven settings, login state, cached
 * feeds, keys and the tuning values for starting and recording trips. The second is the default
 * preference file, which holds the options in Preferences. Getters read the stored value with a
 * hard-coded fallback, so keys that were never set still give usable values. Setters fill an
 * Editor and pass it to ApiAdapterFactory's adapter to save. Config's static initializer runs the
 * first time Config is used, so the app context from UbiApplication must already exist at that
 * point.
 */
package com.valdavik.engage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import ch.boye.httpclientandroidlib.androidextra.Base64;

import com.bw.api.ApiAdapterFactory;
import com.bw.extensions.IntegerExtensions;
import com.bw.extensions.StringExtensions;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.objects.UbiPublicKeyResults;
import com.valdavik.engage.webapi.objects.UbiRssResults;
import com.valdavik.engage.webapi.tasks.UbiSecurityTask;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class UbiSettings {
	/**
	 * Name of the private preference file that every Config, Rss, TripStarter and TripRecorder
	 * accessor reads and writes through Config.getPreferences.
	 */
	public static final String TYPE_CONFIG = "ubi_config";
	/**
	 * Marks a version that was never set. It is seeded for both VERSION and EULA_AGREED_VERSION,
	 * and because it is below the EULA_VERSION fallback of 0, agreedToLatestEula stays false until
	 * an agreed version is stored.
	 */
	public static final int DEFAULT_VERSION = -1;

	/**
	 * Key names and static accessors over the TYPE_CONFIG file. Loading this class runs the static
	 * initializer below, which seeds the file once.
	 */
	public static class Config {
		public static final String VERSION = "version";
		public static final String USER_ID = "user_id";
		public static final String USER_DISPLAY_NAME = "user_display_name";
		public static final String USER_SCORE = "user_score";

		public static final String FIRST_SETUP = "first_setup";

		public static final String SENDER_ID = "sender_id";
		public static final String PUSH_REGISTER_ID = "push_register_id";
		public static final String GCM_BACKOFF_TIME = "gcm_backoff_time";
		/**
		 * Fallback for getGCMBackoffTime when GCM_BACKOFF_TIME was never stored.
		 */
		public static final long DEFAULT_GCM_BACKOFF_TIME = 3000;

		public static final String INSTALL_ID = "install_id";
		public static final String ENCRYPT_UPLOAD = "encrypt_upload";

		public static final String UPLOAD_SWEEP_SLEEP = "upload_sweep_sleep";
		public static final String MAX_UPLOAD_TIMESPAN = "max_upload_timespan";
		public static final String MAX_UPLOAD_COUNT = "max_upload_count";
		public static final String UPLOAD_COMPRESSION_LEVEL = "upload_compression_level";

		public static final String EULA_TITLE = "eula_title";
		public static final String EULA_TEXT = "eula_text";
		public static final String EULA_VERSION = "eula_version";
		/**
		 * Compared with EULA_VERSION in agreedToLatestEula; the agreed value must be at least the
		 * current EULA version.
		 */
		public static final String EULA_AGREED_VERSION = "eula_agreed_version";

		public static final String FEEDBACK_TYPES = "feedback_types";

		public static final String LAST_TAB = "last_tab";

		public static final String MODULUS = "modulus";
		public static final String EXPONENT = "exponent";

		/**
		 * SEC_KEY and SEC_IV hold Base64 text that getEncryptionKey decodes into raw bytes.
		 */
		public static final String SEC_KEY = "sk";
		public static final String SEC_IV = "si";

		public static final String FACEBOOK_PERMISSIONS = "facebook_permissions";
		public static final String INITIALIZE_AUTOSTART = "initialize_autostart";

		// First use: create an install id and write the default settings
		static {
			// Both first-use steps share one Editor, so all changes to this file go out in a
			// single applyPreferenceChanges call.
			SharedPreferences prefs = Config.getPreferences();
			SharedPreferences.Editor edit = null;
			// An id is created only when none is stored, so the same install id is kept across
			// later process starts.
			if (prefs.getString(Config.INSTALL_ID, null) == null) {
				edit = prefs.edit();
				edit.putString(Config.INSTALL_ID, UUID.randomUUID().toString());
			}

			// setupDefaults writes to the default preference file and saves on its own, separately
			// from the Editor used here.
			if (!Config.getFirstSetupComplete()) {
				Preferences.setupDefaults();
				if (edit == null)
					edit = prefs.edit();
				edit.putInt(Config.VERSION, UbiSettings.DEFAULT_VERSION);
				edit.putInt(Config.EULA_AGREED_VERSION, UbiSettings.DEFAULT_VERSION);
				edit.putBoolean(Preferences.USE_ENGLISH_UNITS, true);
				edit.putBoolean(Preferences.SHOW_MAP, false);

				edit.putBoolean(Preferences.AUTO_START_ENABLE, true);
				edit.putBoolean(Preferences.AUTO_START_GPS_ENABLE, true);

				edit.putInt(Config.UPLOAD_COMPRESSION_LEVEL, 9);

				edit.putInt(Config.LAST_TAB, 1);

				// Storing FIRST_SETUP in the same edit limits the seeding to one run; if
				// setFirstSetupComplete(false) is called later, the seeding runs again the next
				// time this class is loaded in a new process.
				edit.putBoolean(Config.FIRST_SETUP, true);
			}

			// The Editor is still null only when an install id already existed and first setup was
			// complete, so ordinary starts write nothing.
			if (edit != null) {
				ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
			}
		}

		/**
		 * Fetched from the app context on every call instead of being cached; the initializer and
		 * every accessor depend on UbiApplication.getAppContext() returning a context.
		 */
		public static SharedPreferences getPreferences() {
			return UbiApplication.getAppContext().getSharedPreferences(UbiSettings.TYPE_CONFIG, Context.MODE_PRIVATE);
		}

		/**
		 * Gson serializes the map from getAll, so the JSON holds every key stored in the
		 * TYPE_CONFIG file with its value.
		 */
		public static String getPreferencesJSON() {
			Gson gson = new Gson();
			return gson.toJson(Config.getPreferences().getAll());
		}

		public static int getVersion() {
			SharedPreferences prefs = Config.getPreferences();
			return prefs.getInt(Config.VERSION, UbiSettings.DEFAULT_VERSION);
		}

		/**
		 * Returns the key as first and the IV as second, each decoded from Base64 with
		 * Base64.DEFAULT. When a value is absent, the literal fallback string in the call is
		 * decoded instead.
		 */
		public static Pair<byte[], byte[]> getEncryptionKey() {
			SharedPreferences prefs = Config.getPreferences();

			return new Pair<byte[], byte[]>(Base64.decode(prefs.getString(Config.SEC_KEY,
			"YOUR_BASE64_ENCRYPTION_KEY"), Base64.DEFAULT), Base64.decode(
			prefs.getString(Config.SEC_IV, "YOUR_BASE64_ENCRYPTION_IV"), Base64.DEFAULT));
		}

		/**
		 * The fallback of 1 matches the value seeded on first setup and written again by logOut.
		 */
		public static int getLastTabPosition() {
			SharedPreferences prefs = Config.getPreferences();
			return prefs.getInt(Config.LAST_TAB, 1);
		}

		/**
		 * The lint check is silenced because the Editor is saved inside applyPreferenceChanges,
		 * where lint cannot see the save.
		 */
		@SuppressLint("CommitPrefEdits")
		public static void setLastTabPosition(int value) {
			SharedPreferences prefs = Config.getPreferences();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt(Config.LAST_TAB, value);
			ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
		}

		/**
		 * The stored string is split on commas. Arrays.asList returns a fixed-size list, so
		 * callers cannot add to it or remove from it. An empty stored string gives a list holding
		 * one empty string.
		 */
		public static List<String> getFacebookPermissions() {
			SharedPreferences prefs = Config.getPreferences();
			return Arrays.asList(prefs.getString(Config.FACEBOOK_PERMISSIONS,
			"email,read_friendlists,friends_location,user_birthday").split(","));
		}

		public static String getSenderId() {
			SharedPreferences prefs = Config.getPreferences();
			return prefs.getString(Config.SENDER_ID, "YOUR_GCM_SENDER_ID");
		}

		/**
		 * 0 stands for "no id": a missing key or a stored 0 both return null, so an id of 0 cannot
		 * be told apart from no id.
		 */
		public static Long getPushRegisterId() {
			SharedPreferences prefs = Config.getPreferences();
			long value = prefs.getLong(Config.PUSH_REGISTER_ID, 0);
			return value == 0 ? null : value;
		}

		/**
		 * DEFAULT_GCM_BACKOFF_TIME when no backoff time was ever stored.
		 */
		public static long getGCMBackoffTime() {
			SharedPreferences prefs = Config.getPreferences();
			return prefs.getLong(Config.GCM_BACKOFF_TIME, DEFAULT_GCM_BACKOFF_TIME);
		}

		@SuppressLint("CommitPrefEdits")
		public static void setGCMBackoffTime(long value) {
			SharedPreferences prefs = Config.getPreferences();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(Config.GCM_BACKOFF_TIME, value);
			ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
		}

		@SuppressLint("CommitPrefEdits")
		public static void setPushRegisterId(Long value) {
			SharedPreferences prefs = Config.getPreferences();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(Config.PUSH_REGISTER_ID, value == null ? 0 : value);
			ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
		}

		/**
		 * Returns null only if the static initializer's write has not reached the file; otherwise
		 * it holds the random UUID text created on first use.
		 */
		public static String getInstallId() {
			SharedPreferences prefs = Config.getPreferences();
			return prefs.getString(Config.INSTALL_ID, null);
		}

		public static boolean getEncryptUpload() {
			SharedPreferences prefs = Config.getPreferences();
			return prefs.getBoolean(Config.ENCRYPT_UPLOAD, true);
		}

		/**
		 * Fallback of 2 hours, which is 7,200,000 ms.
		 */
		public static long getUploadSweepSleepTimespan() {
			SharedPreferences prefs = Config.getPreferences();
			return prefs.getLong(Config.UPLOAD_SWEEP_SLEEP, TimeUnit.HOURS.toMillis(2));
		}

		/**
		 * A title sent down and stored under EULA_TITLE wins; otherwise the bundled eula_title
		 * string resource is used. getEulaText follows the same pattern.
		 */
		public static String getEulaTitle() {
			SharedPreferences prefs = Config.getPreferences();
			String text = prefs.getString(Config.EULA_TITLE, null);

			return text == null ? UbiApplication.getAppContext().getResources().getString(R.string.eula_title) : text;
		}

		public static String getEulaText() {
			SharedPreferences prefs = Config.getPreferences();
			String text = prefs.getString(Config.EULA_TEXT, null);

			return text == null ? UbiApplication.getAppContext().getResources().getString(R.string.eula_description)
			: text;
		}

		/**
		 * Stored types are separated by pipes. The pipe is escaped because split takes a regex and
		 * a bare | would match everywhere; for example "Bug|Idea" gives ["Bug", "Idea"]. When
		 * nothing is stored, the feedbackTypes array resource is returned.
		 */
		public static String[] getFeedbackTypes() {
			SharedPreferences prefs = Config.getPreferences();
			String types = prefs.getString(Config.FEEDBACK_TYPES, null);

			return types == null ? UbiApplication.getAppContext().getResources().getStringArray(R.array.feedbackTypes)
			: types.split("\\|");
		}

		public static String getUserId() {
			SharedPreferences prefs = Config.getPreferences();
			return prefs.getString(Config.USER_ID, null);
		}

		public static String getUserDisplayName() {
			SharedPreferences prefs = Config.getPreferences();
			return prefs.getString(Config.USER_DISPLAY_NAME, null);
		}

		/**
		 * The score is stored as a string and turned into an Integer by IntegerExtensions.valueOf;
		 * a missing key passes null to it.
		 */
		public static Integer getUserScore() {
			SharedPreferences prefs = Config.getPreferences();
			return IntegerExtensions.valueOf(prefs.getString(Config.USER_SCORE, null));
		}

		/**
		 * Fallback of 3 days, which is 259,200,000 ms.
		 */
		public static long getMaxUploadTimespan() {
			SharedPreferences prefs = Config.getPreferences();
			return prefs.getLong(Config.MAX_UPLOAD_TIMESPAN, TimeUnit.DAYS.toMillis(3));
		}

		public static int getMaxUploadCount() {
			SharedPreferences prefs = Config.getPreferences();
			return prefs.getInt(Config.MAX_UPLOAD_COUNT, 20);
		}

		/**
		 * Any stored USER_ID counts as logged in, even an empty string; logOut removes the key to
		 * end the session.
		 */
		public static boolean isLoggedIn() {
			SharedPreferences prefs = Config.getPreferences();
			return prefs.getString(Config.USER_ID, null) != null;
		}

		/**
		 * Worked cases: agreed 2 and current 3 gives false; agreed 3 and current 3 gives true. On
		 * a fresh install the agreed value is -1 and current falls back to 0, so the result is
		 * false.
		 */
		public static boolean agreedToLatestEula() {
			SharedPreferences prefs = Config.getPreferences();
			return prefs.getInt(Config.EULA_AGREED_VERSION, UbiSettings.DEFAULT_VERSION) >= prefs.getInt(
			Config.EULA_VERSION, 0);
		}

		@SuppressLint("CommitPrefEdits")
		public static String logIn(String userId) {
			SharedPreferences prefs = Config.getPreferences();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(Config.USER_ID, userId);
			ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);

			return userId;
		}

		@SuppressLint("CommitPrefEdits")
		public static void logOut() {
			SharedPreferences prefs = Config.getPreferences();
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove(Config.USER_ID);
			edit.remove(Config.USER_DISPLAY_NAME);
			edit.remove(Config.Rss.RSS_FEED);
			edit.remove(Config.Rss.RSS_FEED_TIME);
			edit.remove(Config.USER_SCORE);
			edit.putInt(Config.LAST_TAB, 1);

			ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);

			GCMRegistrar.unregister(UbiApplication.getAppContext());
		}

		public static boolean canRun() {
			// isLoggedIn is checked first, so EulaActivity is not consulted when no user id is
			// stored. This uses EulaActivity's check, not Config.agreedToLatestEula.
			return (isLoggedIn() && EulaActivity.agreedToLatestEula());
		}

		public static boolean getFirstSetupComplete() {
			return Config.getPreferences().getBoolean(Config.FIRST_SETUP, false);
		}

		@SuppressLint("CommitPrefEdits")
		public static void setFirstSetupComplete(boolean value) {
			// Writes only when the value changes, which avoids an unneeded save.
			if (value != getFirstSetupComplete()) {
				SharedPreferences prefs = Config.getPreferences();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(Config.FIRST_SETUP, value);
				ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
			}
		}

		/**
		 * Keys are cached as Base64 strings. If either half is missing, downloadPublicKeys runs
		 * and the caller waits for its result.
		 */
		public static UbiPublicKeyResults getPublicKeys() {
			SharedPreferences prefs = Config.getPreferences();
			String exponent = prefs.getString(Config.EXPONENT, null);
			String modulus = prefs.getString(Config.MODULUS, null);
			UbiPublicKeyResults results;
			// Nothing stored yet: fetch the keys from the server and keep them when the download succeeded
			if (exponent == null || modulus == null) {
				results = UbiSecurityTask.downloadPublicKeys();
				// The keys are cached only when a result exists and carries no error message, so a
				// failed attempt leaves the cache empty and the next call downloads again.
				if (results != null) {
					if (StringExtensions.isNullOrEmpty(results.getErrorMsg())) {
						setPublicKey(results);
					}
				}
				// A download that gave nothing reports the missing keys as null.
				return results;
			}
			// Cached keys are decoded back to bytes in the order the constructor takes them:
			// exponent first, then modulus.
			results = new UbiPublicKeyResults(Base64.decode(exponent, Base64.DEFAULT), Base64.decode(modulus,
			Base64.DEFAULT));
			return results;
		}

		public static void setPublicKey(UbiPublicKeyResults keyData) {
			setRSAData(keyData.getExponent(), keyData.getModulus());
		}

		@SuppressLint("CommitPrefEdits")
		public static void setRSAData(byte[] exponent, byte[] modulus) {
			SharedPreferences prefs = Config.getPreferences();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(Config.EXPONENT, Base64.encodeToString(exponent, Base64.DEFAULT));
			edit.putString(Config.MODULUS, Base64.encodeToString(modulus, Base64.DEFAULT));
			ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
		}

		/**
		 * Caches the server feeds as Gson JSON under RSS_FEED, FAQ_FEED or ABOUT_FEED. The *_TIME
		 * keys hold the wall-clock millis of the last refresh; the About feed has no time key.
		 */
		public static class Rss {
			public static final String RSS_FEED = "rss_feed";
			public static final String FAQ_FEED = "faq_feed";
			public static final String ABOUT_FEED = "about_feed";

			public static final String RSS_FEED_TIME = "rss_feed_time";
			public static final String FAQ_FEED_TIME = "faq_feed_time";

			/**
			 * Returns null when nothing is cached under the key; otherwise the JSON is parsed back
			 * into UbiRssResults.
			 */
			public static UbiRssResults getRssResults(String key) {
				SharedPreferences prefs = Config.getPreferences();
				String value = prefs.getString(key, null);

				return value == null ? null : new Gson().fromJson(value, UbiRssResults.class);
			}

			/**
			 * Reads the hash from the cached, parsed feed, so it is null whenever no feed is
			 * cached.
			 */
			public static String getRssFeedHash(String key) {
				UbiRssResults results = getRssResults(key);

				return results == null ? null : results.getRssHash();
			}

			/**
			 * Returns 0 when the feed was never timed, which is older than any real timestamp.
			 */
			public static long getRssFeedTime(String key) {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getLong(key, 0);
			}

			@SuppressLint("CommitPrefEdits")
			public static void setRssFeed(UbiRssResults results, String key, String timeKey) {
				SharedPreferences prefs = Config.getPreferences();
				SharedPreferences.Editor edit = prefs.edit();
				if (timeKey != null) {
					edit.putLong(timeKey, System.currentTimeMillis());
				}
				edit.putString(key, new Gson().toJson(results));

				ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
			}

			@SuppressLint("CommitPrefEdits")
			public static void setRssFeedTimerToNow(String timeKey) {
				SharedPreferences prefs = Config.getPreferences();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putLong(timeKey, System.currentTimeMillis());

				ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
			}

			public static UbiRssResults getUserRssFeed() {
				return getRssResults(Config.Rss.RSS_FEED);
			}

			public static String getUserRssFeedHash() {
				return getRssFeedHash(Config.Rss.RSS_FEED);
			}

			/**
			 * Reads the time key, not the feed key; getFAQRssFeedTime does the same with
			 * FAQ_FEED_TIME.
			 */
			public static long getUserRssFeedTime() {
				return getRssFeedTime(Config.Rss.RSS_FEED_TIME);
			}

			public static void setUserRssFeed(UbiRssResults results, boolean includeTimer) {
				setRssFeed(results, Config.Rss.RSS_FEED, includeTimer ? Config.Rss.RSS_FEED_TIME : null);
			}

			public static void setUserRssFeedTimerToNow() {
				setRssFeedTimerToNow(Config.Rss.RSS_FEED_TIME);
			}

			public static UbiRssResults getFAQRssFeed() {
				return getRssResults(Config.Rss.FAQ_FEED);
			}

			public static String getFAQRssFeedHash() {
				return getRssFeedHash(Config.Rss.FAQ_FEED);
			}

			public static long getFAQRssFeedTime() {
				return getRssFeedTime(Config.Rss.FAQ_FEED_TIME);
			}

			public static void setFAQRssFeed(UbiRssResults results, boolean includeTimer) {
				setRssFeed(results, Config.Rss.FAQ_FEED, includeTimer ? Config.Rss.FAQ_FEED_TIME : null);
			}

			public static void setFAQRssFeedTimerToNow() {
				setRssFeedTimerToNow(Config.Rss.FAQ_FEED_TIME);
			}

			public static UbiRssResults getAboutRssFeed() {
				return getRssResults(Config.Rss.ABOUT_FEED);
			}

			public static String getAboutRssFeedHash() {
				return getRssFeedHash(Config.Rss.ABOUT_FEED);
			}

			public static void setAboutRssFeed(UbiRssResults results) {
				setRssFeed(results, Config.Rss.ABOUT_FEED, null);
			}
		}

		/**
		 * Keys and accessors that decide when a trip may start: the "moving" state, not-moving
		 * counters, trip counters, and the sensor, scan, lock and sleep intervals, each chosen by
		 * power state.
		 */
		public static class TripStarter {
			private static final String TAG = "UbiSettings.Config.TripStarter";

			public static final String LAST_LOCATION_MAX_TIMESPAN = "last_location_max_timespan";
			public static final String SENSOR_ENABLED = "sensor_enabled";

			public static final String HIGH_LEVEL_ENABLED = "high_level_enabled";
			public static final String HIGH_LEVEL_MAX_ACCURACY = "high_level_max_accuracy";
			public static final String HIGH_LEVEL_RANGE = "high_level_range";
			public static final String HIGH_LEVEL_ACCURACY_DIVISOR = "high_level_accuracy_divisor";

			public static final String SENSOR_INTERVAL = "sensor_interval";
			public static final String SENSOR_INTERVAL_POWER = "sensor_interval_power";

			public static final String ACCELEROMETER_RATE = "accelerometer_rate";
			public static final String ORIENTATION_RATE = "orientation_rate";

			public static final String ACCELERATION_RANGE = "acceleration_range";
			public static final String ORIENTATION_RANGE = "orientation_range";
			public static final String MIN_SPEED = "min_speed";
			public static final String WAIT_FOR_LOCK = "wait_for_lock";

			public static final String IS_MOVING_SKIP = "is_moving_skip";
			public static final String MOVING_TIMESTAMP = "moving_timestamp";
			public static final String MAX_MOVING_TIMESPAN = "max_moving_timespan";
			public static final String MIN_MOVING_TIMESPAN = "min_moving_timespan";

			public static final String MANUAL_STOP = "manual_stop";

			public static final String CURRENT_NOT_MOVING_COUNT = "current_not_moving_count";
			public static final String NOT_MOVING_RESET = "not_moving_reset";
			public static final String NOT_MOVING_RESET_MANUAL = "not_moving_reset_manual";
			public static final String TRIP_COUNT = "trip_count";
			public static final String MAX_TRIP_COUNT = "max_trip_count";
			public static final String CURRENT_TRIP_COUNT = "current_trip_count";

			public static final String LOCK_INTERVAL = "lock_interval";
			public static final String LOCK_INTERVAL_POWER = "lock_interval_power";
			public static final String SCAN_INTERVAL = "scan_interval";
			public static final String SCAN_INTERVAL_POWER = "scan_interval_power";
			public static final String SLEEP_INTERVAL = "sleep_interval";
			public static final String SLEEP_INTERVAL_POWER = "sleep_interval_power";

			public static final String MAX_SKIP_TIMESPAN = "max_skip_timespan";
			public static final String SKIP_TIMESTAMP = "skip_timestamp";

			/**
			 * True only when three things hold: the moving flag is set, no more than
			 * getMaxMovingTimespan (18,000 s, or 5 h, by default) has passed since
			 * MOVING_TIMESTAMP, and the not-moving count is below its reset limit. For example,
			 * with the flag set 2 h ago, no manual stop and a count of 4, 4 < 5 gives true, and a
			 * count of 5 gives false. When the timestamp was never set it reads 0, so the elapsed
			 * time is the full epoch time and the result is false. The log line reads the same
			 * preferences separately, so its values can differ from those in the return
			 * expression.
			 */
			public static boolean isMoving() {
				Log.d(TAG, String.format("isMoving IM=%b,TS=%d,MTS=%d,C=%d,R=%d,MS=%b", getIsMoving(),
				System.currentTimeMillis() - getMovingTimestamp(), getMaxMovingTimespan(), getNotMovingCount(),
				getNotMovingReset(), getManualStop()));

				return (getIsMoving()
				&& (System.currentTimeMillis() - getMovingTimestamp() <= getMaxMovingTimespan()) && (getNotMovingCount() < getNotMovingReset()));
			}

			public static int getNotMovingReset() {
				return getNotMovingReset(getManualStop());
			}

			/**
			 * A manual stop raises the limit from the auto fallback of 5 to the manual fallback of
			 * 25.
			 */
			public static int getNotMovingReset(boolean manualStop) {
				return manualStop ? getManualNotMovingReset() : getAutoNotMovingReset();
			}

			public static int getAutoNotMovingReset() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripStarter.NOT_MOVING_RESET, 5);
			}

			public static int getManualNotMovingReset() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripStarter.NOT_MOVING_RESET_MANUAL, 25);
			}

			public static int getNotMovingCount() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripStarter.CURRENT_NOT_MOVING_COUNT, 0);
			}

			@SuppressLint("CommitPrefEdits")
			public static void setNotMovingCount(int value) {
				SharedPreferences prefs = Config.getPreferences();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt(Config.TripStarter.CURRENT_NOT_MOVING_COUNT, value);
				ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
			}

			public static long getSkipTimestamp() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getLong(Config.TripStarter.SKIP_TIMESTAMP, 0);
			}

			@SuppressLint("CommitPrefEdits")
			public static void setSkipTimestamp(long value) {
				SharedPreferences prefs = Config.getPreferences();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putLong(Config.TripStarter.SKIP_TIMESTAMP, value);
				ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
			}

			public static long getMovingTimestamp() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getLong(Config.TripStarter.MOVING_TIMESTAMP, 0);
			}

			@SuppressLint("CommitPrefEdits")
			public static void setMovingTimestamp(long value) {
				SharedPreferences prefs = Config.getPreferences();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putLong(Config.TripStarter.MOVING_TIMESTAMP, value);
				ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
			}

			/**
			 * Fallback of 3,600 s, which is 1 h, returned in ms.
			 */
			public static long getMaxSkipTimespan() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getLong(Config.TripStarter.MAX_SKIP_TIMESPAN, TimeUnit.SECONDS.toMillis(3600));
			}

			public static long getMaxMovingTimespan() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getLong(Config.TripStarter.MAX_MOVING_TIMESPAN, TimeUnit.SECONDS.toMillis(18000));
			}

			public static long getMinMovingTimespan() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getLong(Config.TripStarter.MIN_MOVING_TIMESPAN, TimeUnit.SECONDS.toMillis(3600));
			}

			public static boolean getManualStop() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getBoolean(Config.TripStarter.MANUAL_STOP, false);
			}

			public static int getTripCount() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripStarter.TRIP_COUNT, 3);
			}

			public static int getMaxTripCount() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripStarter.MAX_TRIP_COUNT, 3);
			}

			/**
			 * Returns -1 when the count was never stored.
			 */
			public static int getCurrentTripCount() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripStarter.CURRENT_TRIP_COUNT, -1);
			}

			@SuppressLint("CommitPrefEdits")
			public static void setCurrentTripCount(int value) {
				SharedPreferences prefs = Config.getPreferences();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt(Config.TripStarter.CURRENT_TRIP_COUNT, value);
				ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
			}

			/**
			 * Reads the key named IS_MOVING_SKIP; setIsMoving writes the same key.
			 */
			public static boolean getIsMoving() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getBoolean(Config.TripStarter.IS_MOVING_SKIP, false);
			}

			@SuppressLint("CommitPrefEdits")
			public static void setIsMoving(boolean value, boolean resetTimestamp, boolean resetCount,
			boolean manualStop) {
				SharedPreferences prefs = Config.getPreferences();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(Config.TripStarter.IS_MOVING_SKIP, value);
				edit.putBoolean(Config.TripStarter.MANUAL_STOP, manualStop);
				if (resetTimestamp) {
					edit.putLong(Config.TripStarter.MOVING_TIMESTAMP, System.currentTimeMillis());
				}
				if (resetCount) {
					edit.putInt(Config.TripStarter.CURRENT_NOT_MOVING_COUNT, 0);
				}
				ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
			}

			public static boolean getWaitForLock() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getBoolean(Config.TripStarter.WAIT_FOR_LOCK, true);
			}

			public static float getMinSpeed() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getFloat(Config.TripStarter.MIN_SPEED, 9);
			}

			public static float getOrientationRange() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getFloat(Config.TripStarter.ORIENTATION_RANGE, 20);
			}

			public static float getAccelerationRange() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getFloat(Config.TripStarter.ACCELERATION_RANGE, 0.980665F);
			}

			public static int getAccelerometerRate() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripStarter.ACCELEROMETER_RATE, 3);
			}

			public static int getOrientationRate() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripStarter.ORIENTATION_RATE, 3);
			}

			public static boolean getHighLevelEnabled() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getBoolean(Config.TripStarter.HIGH_LEVEL_ENABLED, true);
			}

			public static float getHighLevelMaxAccuracy() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getFloat(Config.TripStarter.HIGH_LEVEL_MAX_ACCURACY, 100);
			}

			public static float getHighLevelRange() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getFloat(Config.TripStarter.HIGH_LEVEL_RANGE, 200);
			}

			public static float getHighLevelAccuracyDivisor() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getFloat(Config.TripStarter.HIGH_LEVEL_ACCURACY_DIVISOR, 2);
			}

			public static boolean getSensorEnabled() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getBoolean(Config.TripStarter.SENSOR_ENABLED, true);
			}

			public static long getLastLocationMaxTimespan() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getLong(Config.TripStarter.LAST_LOCATION_MAX_TIMESPAN, TimeUnit.SECONDS.toMillis(10));
			}

			/**
			 * Powered means charging, full, or a nonzero plug value, which is the EXTRA_PLUGGED
			 * value Android reports as 0 on battery. This interval is in nanoseconds, unlike the
			 * other intervals in this class: 5 s, or 5,000,000,000 ns, on battery, and 10 s when
			 * powered.
			 */
			public static long getSensorInterval(int batteryStatus, int phonePlugged) {
				return ((batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
				|| batteryStatus == BatteryManager.BATTERY_STATUS_FULL || phonePlugged != 0)
				? getSensorIntervalPowered()
				: getSensorInterval());
			}

			public static long getSensorInterval() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getLong(Config.TripStarter.SENSOR_INTERVAL, TimeUnit.SECONDS.toNanos(5));
			}

			public static long getSensorIntervalPowered() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getLong(Config.TripStarter.SENSOR_INTERVAL_POWER, TimeUnit.SECONDS.toNanos(10));
			}

			/**
			 * Uses the same powered test as getSensorInterval. Fallbacks are 120,000 ms on battery
			 * and 60,000 ms when powered.
			 */
			public static int getSleepInterval(int batteryStatus, int phonePlugged) {
				return ((batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
				|| batteryStatus == BatteryManager.BATTERY_STATUS_FULL || phonePlugged != 0)
				? getSleepIntervalPowered()
				: getSleepInterval());
			}

			public static int getSleepInterval() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripStarter.SLEEP_INTERVAL, (int) TimeUnit.SECONDS.toMillis(120));
			}

			public static int getSleepIntervalPowered() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripStarter.SLEEP_INTERVAL_POWER, (int) TimeUnit.SECONDS.toMillis(60));
			}

			/**
			 * Uses the same powered test. Fallbacks are 20000 on battery and 60000 when powered.
			 */
			public static int getLockInterval(int batteryStatus, int phonePlugged) {
				return ((batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
				|| batteryStatus == BatteryManager.BATTERY_STATUS_FULL || phonePlugged != 0)
				? getLockIntervalPowered()
				: getLockInterval());
			}

			public static int getLockInterval() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripStarter.LOCK_INTERVAL, 20000);
			}

			public static int getLockIntervalPowered() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripStarter.LOCK_INTERVAL_POWER, 60000);
			}

			/**
			 * Uses the same powered test. Fallbacks are 5,000 ms on battery and 10,000 ms when
			 * powered.
			 */
			public static int getScanInterval(int batteryStatus, int phonePlugged) {
				return ((batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
				|| batteryStatus == BatteryManager.BATTERY_STATUS_FULL || phonePlugged != 0)
				? getScanIntervalPowered()
				: getScanInterval());
			}

			public static int getScanInterval() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripStarter.SCAN_INTERVAL, (int) TimeUnit.SECONDS.toMillis(5));
			}

			public static int getScanIntervalPowered() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripStarter.SCAN_INTERVAL_POWER, (int) TimeUnit.SECONDS.toMillis(10));
			}
		}

		/**
		 * Keys and accessors that tune a trip while it is recorded: still and no-update time
		 * limits, stop spots, location accuracy and low-battery thresholds.
		 */
		public static class TripRecorder {
			public static final String BAD_ACCURACY_COUNT = "bad_accuracy_count";
			public static final String CUTOFF_STILL_TIME = "cutoff_still_time";
			public static final String MAX_STILL_TIME = "max_still_time";
			public static final String MAX_STILL_TIME_HF = "max_still_time_hf";
			public static final String STILL_DISTANCE = "req_still_distance";

			public static final String USE_STOP_SPOTS = "use_stop_spots";
			public static final String MIN_STOP_SPOTS = "min_stop_spots";
			public static final String MAX_STOP_SPOTS = "max_stop_spots";
			public static final String STOP_SPOTS_RANGE = "stop_spots_range";
			public static final String STOP_SPOTS_TIME = "stop_spots_time";

			public static final String MAX_NO_UPDATE_TIME = "max_no_update_time";
			public static final String MAX_NO_UPDATE_TIME_HF = "max_no_update_time_hf";
			public static final String MAX_ACCURACY = "max_location_accuracy";
			public static final String RUN_AS_FOREGROUND = "run_as_foreground";

			public static final String LOW_BATTERY_LEVEL = "low_battery_level";
			public static final String LOW_BATTERY_LEVEL_BAD = "low_battery_level_bad";

			public static boolean getRunAsForeground() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getBoolean(Config.TripRecorder.RUN_AS_FOREGROUND, false);
			}

			public static int getMaxStopSpots() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripRecorder.MAX_STOP_SPOTS, 20);
			}

			public static int getMinStopSpots() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripRecorder.MIN_STOP_SPOTS, 5);
			}

			public static float getStopSpotsRange() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getFloat(Config.TripRecorder.STOP_SPOTS_RANGE, 100);
			}

			public static long getStopSpotsTime() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getLong(Config.TripRecorder.STOP_SPOTS_TIME, TimeUnit.MINUTES.toMillis(1));
			}

			public static boolean getUseStopSpots() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getBoolean(Config.TripRecorder.USE_STOP_SPOTS, true);
			}

			/**
			 * Hands-free selects the longer fallback: 5 min (300,000 ms) instead of 3 min (180,000
			 * ms).
			 */
			public static long getMaxStillTime(boolean handsFree) {
				return (handsFree ? getMaxStillTimeHandsFree() : getMaxStillTime());
			}

			public static long getMaxStillTime() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getLong(Config.TripRecorder.MAX_STILL_TIME, TimeUnit.MINUTES.toMillis(3));
			}

			public static long getMaxStillTimeHandsFree() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getLong(Config.TripRecorder.MAX_STILL_TIME_HF, TimeUnit.MINUTES.toMillis(5));
			}

			/**
			 * Fallback of 10 minutes, which is 600,000 ms.
			 */
			public static long getCutoffStillTime() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getLong(Config.TripRecorder.CUTOFF_STILL_TIME, TimeUnit.MINUTES.toMillis(10));
			}

			public static float getStillDistance() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getFloat(Config.TripRecorder.STILL_DISTANCE, 200);
			}

			/**
			 * Hands-free selects 2 min (120,000 ms) instead of 1 min (60,000 ms).
			 */
			public static long getMaxNoUpdateTime(boolean handsFree) {
				return (handsFree ? getMaxNoUpdateTimeHandsFree() : getMaxNoUpdateTime());
			}

			public static long getMaxNoUpdateTime() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getLong(Config.TripRecorder.MAX_NO_UPDATE_TIME, TimeUnit.MINUTES.toMillis(1));
			}

			public static long getMaxNoUpdateTimeHandsFree() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getLong(Config.TripRecorder.MAX_NO_UPDATE_TIME_HF, TimeUnit.MINUTES.toMillis(2));
			}

			public static float getMaxAccuracy() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getFloat(Config.TripRecorder.MAX_ACCURACY, 80);
			}

			public static int getBadAccuracyCount() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripRecorder.BAD_ACCURACY_COUNT, 5);
			}

			/**
			 * Android numbers battery health with UNKNOWN as 1 and GOOD as 2, so those two health
			 * values use getLowBatteryLevel (fallback 30). Any worse health, such as OVERHEAT or
			 * DEAD, uses getLowBadBatteryLevel (fallback 50).
			 */
			public static int getLowBatteryLevel(int batteryHealth) {
				return (batteryHealth <= BatteryManager.BATTERY_HEALTH_GOOD ? getLowBatteryLevel()
				: getLowBadBatteryLevel());
			}

			public static int getLowBatteryLevel() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripRecorder.LOW_BATTERY_LEVEL, 30);
			}

			public static int getLowBadBatteryLevel() {
				SharedPreferences prefs = Config.getPreferences();
				return prefs.getInt(Config.TripRecorder.LOW_BATTERY_LEVEL_BAD, 50);
			}
		}
	}

	/**
	 * Reads the user-facing options from the default preference file. The key names come from
	 * string resources while this class loads, so the app context must already be available at
	 * that point.
	 */
	public static class Preferences {
		public static final String USE_ENGLISH_UNITS = Preferences.getKey(R.string.use_english_units);
		public static final String SHOW_MAP = Preferences.getKey(R.string.show_map);
		public static final String USER_APP_THEME = Preferences.getKey(R.string.user_app_theme);
		public static final String AUTO_START_ENABLE = Preferences.getKey(R.string.auto_start_enable);
		public static final String AUTO_START_GPS_ENABLE = Preferences.getKey(R.string.auto_start_gps_enable);
		public static final String AUTO_START_HANDSFREE = Preferences.getKey(R.string.auto_start_handsfree);

		public static final String NOTIFICATIONS_ENABLE = Preferences.getKey(R.string.notifications_enable);
		public static final String NOTIFICATIONS_RINGTONE = Preferences.getKey(R.string.notifications_ringtone);
		public static final String NOTIFICATIONS_VIBRATE = Preferences.getKey(R.string.notifications_vibrate);

		public static final String UPLOAD_WIFI_ONLY = Preferences.getKey(R.string.upload_wifi_only);

		public static String getKey(int id) {
			return UbiApplication.getAppContext().getString(id);
		}

		@SuppressLint("CommitPrefEdits")
		public static void setupDefaults() {
			SharedPreferences prefs = Preferences.getPreferences();

			SharedPreferences.Editor edit = prefs.edit();

			edit.putBoolean(Preferences.AUTO_START_ENABLE, true);

			ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
		}

		public static SharedPreferences getPreferences() {
			return PreferenceManager.getDefaultSharedPreferences(UbiApplication.getAppContext());
		}

		public static String getPreferencesJSON() {
			Gson gson = new Gson();
			return gson.toJson(Preferences.getPreferences().getAll());
		}

		/**
		 * The value is stored as a string and parsed with Boolean.parseBoolean. "true" in any
		 * case, or a missing key, picks AppBaseTheme; any other text, such as "false" or "1",
		 * picks AppBaseThemeDark.
		 */
		public static int userAppTheme() {
			return (Boolean.parseBoolean(Preferences.getPreferences().getString(Preferences.USER_APP_THEME, "true"))
			? R.style.AppBaseTheme
			: R.style.AppBaseThemeDark);
		}

		public static boolean autostartEnabled() {
			return Preferences.getPreferences().getBoolean(Preferences.AUTO_START_ENABLE, true);
		}

		/**
		 * Parsed as (isHandsFree || autostartEnabled()) ? autostartGPSEnabled() : false. In
		 * hands-free mode the GPS flag decides alone and autostart is not read. Otherwise, with
		 * autostart off, the result is false whatever the GPS flag says.
		 */
		public static boolean autostartGPSEnabled(boolean isHandsFree) {
			return isHandsFree || Preferences.autostartEnabled() ? Preferences.autostartGPSEnabled() : false;
		}

		public static boolean autostartGPSEnabled() {
			return Preferences.getPreferences().getBoolean(Preferences.AUTO_START_GPS_ENABLE, true);
		}

		@SuppressLint("CommitPrefEdits")
		public static void setAutostartGPSEnabled(boolean enabled) {
			SharedPreferences prefs = Preferences.getPreferences();

			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(Preferences.AUTO_START_GPS_ENABLE, enabled);

			ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
		}

		public static boolean uploadWifiOnly() {
			return Preferences.getPreferences().getBoolean(Preferences.UPLOAD_WIFI_ONLY, false);
		}

		public static boolean useEnglishUnits() {
			return Preferences.getPreferences().getBoolean(Preferences.USE_ENGLISH_UNITS, true);
		}

		public static boolean showMap() {
			return Preferences.getPreferences().getBoolean(Preferences.SHOW_MAP, false);
		}

		public static boolean notificationsEnabled() {
			return Preferences.getPreferences().getBoolean(Preferences.NOTIFICATIONS_ENABLE, false);
		}

		public static boolean notificationVibrateEnabled() {
			return Preferences.getPreferences().getBoolean(Preferences.NOTIFICATIONS_VIBRATE, false);
		}

		/**
		 * Enabled only when a non-empty ringtone string is stored; a missing value or an empty
		 * string both give false.
		 */
		public static boolean notificationRingtoneEnabled() {
			return !StringExtensions.isNullOrEmpty(Preferences.getPreferences().getString(
			Preferences.NOTIFICATIONS_RINGTONE, null));
		}

		/**
		 * Returns null in the same cases where notificationRingtoneEnabled is false; otherwise the
		 * stored text is parsed with Uri.parse.
		 */
		public static Uri getNotificationRingtoneUri() {
			String ringtone = Preferences.getPreferences().getString(Preferences.NOTIFICATIONS_RINGTONE, null);

			return (StringExtensions.isNullOrEmpty(ringtone) ? null : Uri.parse(ringtone));
		}
	}
}
