/*
 * Runs app startup as a chain of steps: lock screen, settings download, EULA, login, then the main
 * screen. getNextStep picks the first unmet condition in a fixed priority from stored state, so
 * after each step ends, through an activity result or the settings-complete broadcast, the next
 * step is recomputed rather than advanced by a counter. Steps are posted to a background
 * HandlerThread from onCreate, onActivityResult and the receiver, while the error dialog's retry
 * calls performStep on the thread that runs the dialog listener. onCreate also sets preference
 * defaults, starts DAO creation and the security task, and may log in from a custom-scheme launch
 * URI.
 */
package com.valdavik.engage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bw.extensions.StringExtensions;
import com.valdavik.engage.UbiSettings.Config;
import com.valdavik.engage.login.LoginActivity;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.UbiWebApiConstants;
import com.valdavik.engage.webapi.tasks.UbiSecurityTask;
import com.valdavik.engage.webapi.tasks.UbiSettingsTask;
import com.google.android.gcm.GCMRegistrar;

import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class LaunchActivity extends UbiBaseActivity {

	private static final String TAG = "LaunchActivity";

	public static final int REQUEST_CODE = 93;

	/**
	 * Steps run on this thread's looper; mHandler is created on the thread that runs onCreate, so
	 * it is bound to that thread's looper.
	 */
	HandlerThread mTaskThread;
	Handler mTaskHandler, mHandler;

	AlertDialog mAlertDialog;

	/**
	 * Started in onCreate; gotoMainApp waits for it before opening the main screen.
	 */
	UbiApplication.CreateDAOTask mDaoTask;
	
	enum StartStep {
		Startup, GoToMainApp, DownloadSettings, ShowEula, ShowLogin, ShowLock
	}

	/**
	 * The last step chosen; getAndPerformNextStep overwrites it with each new choice.
	 */
	StartStep mCurrentStep;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// EULA, login and setup are skipped in the base activity because this activity drives
		// those steps itself.
		super.setOptions(EnumSet.of(Option.SkipEula, Option.SkipLogin,
				Option.SkipSetup));
		super.onCreate(savedInstanceState);
		// make sure everything is good with GCM
		GCMRegistrar.checkDevice(this);
		// These GCM library checks throw if the device or the manifest does not support GCM.
		GCMRegistrar.checkManifest(this);

		mHandler = new Handler();
		mTaskThread = new HandlerThread("launch");
		mTaskThread.start();
		mTaskHandler = new Handler(mTaskThread.getLooper());

		// With readAgain false, defaults are applied only once and never overwrite values the user
		// has changed.
		PreferenceManager.setDefaultValues(this, R.xml.preference_auto_start,
				false);
		PreferenceManager.setDefaultValues(this, R.xml.preference_notifications,
				false);
		PreferenceManager.setDefaultValues(this, R.xml.preference_trip_view,
				false);
		PreferenceManager
				.setDefaultValues(this, R.xml.preference_upload, false);
		
		mDaoTask = UbiApplication.getUbiApplication().new CreateDAOTask();
		mDaoTask.parallelExecute();

		new UbiSecurityTask(this).parallelExecute();

		final Intent intent = getIntent();
		if (intent != null) {
			final String scheme = getString(R.string.appScheme);
			final String intentScheme = intent.getScheme();
			// Only launch intents with the app's own scheme are handled; the URI host must parse
			// as a UUID, otherwise the exception is logged and the login state is unchanged.
			if (scheme.equals(intentScheme)) {
				Log.d(TAG, "onCreate - " + intent.getDataString());
				final Uri data = intent.getData();
				final String id = data.getHost();

				try {
					UUID guid = UUID.fromString(id);
					// The parsed UUID's toString gives the canonical lowercase form that is
					// stored.
					Config.logIn(guid.toString());
				} catch (Exception e) {
					Log.e(TAG, "onCreate", e);
				}
			}
		}

		// The step depends only on stored state; the Startup argument does not change the choice.
		mCurrentStep = getNextStep(StartStep.Startup);

		setContentView(R.layout.launch);

		// The first step is posted to the background thread after the layout is set.
		mTaskHandler.post(new Runnable() {
			@Override
			public void run() {
				performStep(mCurrentStep);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause, so a settings-complete
		// broadcast sent while paused is not received.
		registerReceiver(stepsReceiver, new IntentFilter(
				UbiWebApiConstants.ACTION_SETTINGS_COMPLETE));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(stepsReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning activity, whatever its request or result code, triggers a recomputation;
		// for example, leaving login without signing in makes getNextStep pick ShowLogin again.
		mTaskHandler.post(new Runnable() {
			@Override
			public void run() {
				getAndPerformNextStep();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTaskThread.quit();
	}

	private final BroadcastReceiver stepsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (UbiWebApiConstants.ACTION_SETTINGS_COMPLETE.equals(action)) {
					final String results = intent
							.getStringExtra(Constants.EXTRA_RESULT);
					// A non-empty result extra is an error message; an empty or missing one means
					// the settings were downloaded.
					if (!StringExtensions.isNullOrEmpty(results)) {
						// an error has occurred, make the user try again.
						resetAlertDialog();
						mAlertDialog = new AlertDialog.Builder(LaunchActivity.this)
								.setTitle("Error")
								.setMessage(results)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Both OK and cancel restart the settings download.
												performStep(StartStep.DownloadSettings);
											}
										})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										performStep(StartStep.DownloadSettings);
									}
								}).show();
					} else {
						mTaskHandler.post(new Runnable() {
							@Override
							public void run() {
								getAndPerformNextStep();
							}
						});
					}
				}
			}
		}
	};

	/**
	 * Fixed priority: lock, settings, EULA, login, main app. For example, unlocked, with settings
	 * downloaded and the EULA accepted but not logged in, gives ShowLogin.
	 */
	private static StartStep getNextStep(final StartStep current) {
		StartStep step;
		if (!LockActivity.isUnlocked()) {
			step = StartStep.ShowLock;
		} else if (Config.getVersion() == UbiSettings.DEFAULT_VERSION) {
			step = StartStep.DownloadSettings;
		} else if (!EulaActivity.agreedToLatestEula()) {
			step = StartStep.ShowEula;
		} else if (!Config.isLoggedIn()) {
			step = StartStep.ShowLogin;
		} else {
			step = StartStep.GoToMainApp;
		}
		return step;
	}

	private void getAndPerformNextStep() {
		mCurrentStep = getAndPerformNextStep(mCurrentStep);
	}

	private StartStep getAndPerformNextStep(final StartStep current) {
		StartStep nextStep = getNextStep(mCurrentStep);
		performStep(nextStep);
		return nextStep;
	}

	private void performStep(final StartStep step) {
		switch (step) {
		case GoToMainApp:
			gotoMainApp();
			break;
		case DownloadSettings:
			downloadSettings();
			break;
		case ShowEula:
			showEula();
			break;
		case ShowLogin:
			showLogin();
			break;
		case ShowLock:
			showLock();
			break;
		// Startup has no case, so passing it reaches this branch.
		default:
			Log.e(TAG, "Unknown Step - " + step.toString());
		}
	}

	private void gotoMainApp() {
		if(mDaoTask != null){
			try {
				// Blocks until DAO creation finishes; interruption or failure is logged and
				// startup continues.
				mDaoTask.get();
			} catch (InterruptedException e) {
				Log.e(TAG, "gotMainApp", e);
			} catch (ExecutionException e) {
				Log.e(TAG, "gotMainApp", e);
			}
		}
		// First setup is marked complete before the main screen starts.
		Config.setFirstSetupComplete(true);
		startActivity(new Intent(this, MainActivity.class));
	}

	private void showLock() {
		// The request code does not matter, because onActivityResult recomputes the step for any
		// code.
		startActivityForResult(new Intent(this, LockActivity.class),
				1);
	}

	private void downloadSettings() {
		final UbiSettingsTask settingsTask = new UbiSettingsTask(this, true);
		settingsTask.parallelExecute();
	}

	private void showEula() {
		startActivityForResult(new Intent(this, EulaActivity.class),
				EulaActivity.REQUEST_CODE);
	}

	private void showLogin() {
		startActivityForResult(new Intent(this, LoginActivity.class),
				LoginActivity.REQUEST_CODE);
	}

	/**
	 * Dismisses and clears any shown error dialog before another is built.
	 */
	private synchronized void resetAlertDialog() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}
}
