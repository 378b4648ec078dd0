package com.valdavik.engage.login.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bw.api.ApiAdapterFactory;
import com.bw.extensions.CalendarExtensions;
import com.bw.extensions.StringExtensions;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.valdavik.engage.Constants;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.login.LoginActivity;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.UbiWebApiConstants;
import com.valdavik.engage.webapi.objects.UbiLoginResults;
import com.valdavik.engage.webapi.objects.UbiOAuthParameters;
import com.valdavik.engage.webapi.objects.UbiUserResults;
import com.valdavik.engage.webapi.tasks.UbiLoginTask;
import com.valdavik.engage.webapi.tasks.UbiOAuthLoginTask;
import com.valdavik.engage.webapi.tasks.UbiUserTask;

import java.util.Calendar;
import java.util.Locale;

/**
 * Presents fields for the user to enter their username and password and
 * a button for them to press to log in.<br/>
 * <br/>
 * Uses a background thread to log the user in and display a progress dialog
 * during that time.
 *
 */
public class FarmersLoginFragment extends LoginFragment implements View.OnClickListener {
	private static final String TAG = "FarmersLoginFragment";
	private UbiLoginTask loginTask;
	private UbiUserTask userTask;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	private UiLifecycleHelper uiHelper;
	private LoginActivity loginActivity;
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.loginActivity = (LoginActivity)getActivity();
		
		uiHelper = new UiLifecycleHelper(getActivity(), null);
		uiHelper.onCreate(savedInstanceState);
	}
	
	/**
	 * This is called during layout when the fragment's view hierarchy is
	 * being constructed for the fragment. This is called after onCreate(Bundle)
	 * and before onActivityCreated(Bundle).<br/>
	 * <br/>
	 * Here the user interface is set up, such as retrieving fields and
	 * adding button listeners.
	 * 
	 * @param inflater LayoutInflater object to use to inflate the user interface
	 * @param container ViewGroup object to use as the parent view of the user interface
	 * @param savedInstanceState Bundle backup if the user interface is being restored from a saved state
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		handler = new Handler();
		
		View view = inflater.inflate(R.layout.farmers_login, container, false);
		
		view.findViewById(R.id.btnLogin).setOnClickListener(this);
		view.findViewById(R.id.tvRegister).setOnClickListener(this);
		view.findViewById(R.id.tvForgotPassword).setOnClickListener(this);
		
		Button fbAuthButton = (Button)view.findViewById(R.id.fbAuthButton);
		
		Session facebookSession = Session.getActiveSession();
		if (facebookSession != null) {
			// Force Facebook to close in order to force login prompt
			facebookSession.closeAndClearTokenInformation();
		}
		
		fbAuthButton.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		uiHelper.onResume();
		
		// Register the receivers for the intents that are broadcast
		// from the login task
		registerLoginReceiver(new IntentFilter(UbiWebApiConstants.ACTION_LOGIN_COMPLETE));
		registerLoginReceiver(new IntentFilter(UbiWebApiConstants.ACTION_USER_COMPLETE));
	}
	
	@SuppressLint("NewApi")
	private void registerLoginReceiver(IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED, available from API 33, keeps other apps from delivering these
		// actions to the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(loginReceiver, filter);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		uiHelper.onPause();
		
		// Unregister the receivers for the intents that are broadcast
		// from the login task
		getActivity().unregisterReceiver(loginReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		uiHelper.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		
		switch (v.getId()) {
		case R.id.fbAuthButton:
			facebookLogin();
			break;
		case R.id.tvForgotPassword:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.urlFarmersForgotPassword)));
			break;
		case R.id.tvRegister:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.urlFarmers)));
			break;
		case R.id.btnLogin:
			logIn();
			break;
		}
		
		if (intent != null) {
			startActivity(intent);
		}
	}
	
	private void facebookLogin() {
		Session.openActiveSession(getActivity(), this, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					resetProgressDialog();
					resetAlertDialog();
					progressDialog = ProgressDialog.show(getActivity(), null, "Retrieving Information from Facebook...", true, false);
					
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							resetProgressDialog();
							resetAlertDialog();
							if (user != null) {
								Log.d(TAG, String.format("facebookLogin %s", user.getUsername()));
								
								Session session = Session.getActiveSession();
								
								progressDialog = ProgressDialog.show(getActivity(), null, "Logging In...", true, false);
								
								UbiOAuthParameters oAuthParams = new UbiOAuthParameters(
										user.getId(),
										session.getAccessToken(),
										Calendar.getInstance(),
										CalendarExtensions.fromDate(session.getExpirationDate()),
										"FB",
										"2.0");
								loginActivity.setOAuthParams(oAuthParams);
								
								UbiOAuthLoginTask oAuthTask = new UbiOAuthLoginTask(getActivity(), false, true);
								oAuthTask.parallelExecute(oAuthParams);
								
							} else {
								Log.d(TAG, "facebookLogin no user");

								alertDialog = new AlertDialog.Builder(getActivity()).setMessage("Unable to retrieve Facebook information. Please try again.")
										.setPositiveButton(android.R.string.ok, null).show();
								
								// Force Facebook to close due to error
								Session.getActiveSession().closeAndClearTokenInformation();
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Fires a UbiLoginTask after validating the user's input.
	 */
	private void logIn() {
		this.resetAlertDialog();
		this.resetProgressDialog();
		
		String username = ((EditText)getView().findViewById(R.id.etUsername)).getText().toString().trim();
		String password = ((EditText)getView().findViewById(R.id.etPassword)).getText().toString();
		
		if (StringExtensions.isNullOrEmpty(username)) {
			alertDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.login_username_required)
					.setPositiveButton(android.R.string.ok, null).show();
		} else if (StringExtensions.isNullOrEmpty(password)) {
			alertDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.login_password_required)
					.setPositiveButton(android.R.string.ok, null).show();
		} else {
			// Make sure we're starting from a clean state
			cancelLogIn();
			
			// Force the keyboard to close before showing the progress dialog
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			
			progressDialog = ProgressDialog.show(getActivity(), "", "Logging In...", true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelLogIn();
				}
			});
			
			loginTask = new UbiLoginTask(getActivity(), true, true);
			loginTask.parallelExecute(username, password);
			
			// Once the login task has been initiated, clear the password field
			((EditText)getView().findViewById(R.id.etPassword)).setText(null);
		}
	}
	
	/**
	 * Forces the login task to be cancelled and clears any cached
	 * authentication information.
	 */
	private void cancelLogIn() {
		// Cancel any pending login task
		if (loginTask != null) {
			loginTask.cancel(true);
		}
		
		if (userTask != null) {
			userTask.cancel(true);
		}
		
		UbiSettings.Config.logOut();
	}
	
	/**
	 * Logs the user in.
	 * 
	 * Applies any preference changes returned from the server and then finishes.
	 */
	private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@SuppressLint("CommitPrefEdits")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (UbiWebApiConstants.ACTION_LOGIN_COMPLETE.equals(action)) {
					// We just finished trying to log in the user
					
					// Retrieve the result from the intent
					Bundle extras = intent.getExtras();
					
					UbiLoginResults results = extras.getParcelable(Constants.EXTRA_RESULT);
					
					// Determine if there was a validation error or
					// if it was successful
					if (results != null && !StringExtensions.isNullOrEmpty(results.getErrorMsg())) {
						// Validation error
						resetProgressDialog();
						resetAlertDialog();
						
						if (!StringExtensions.isNullOrEmpty(results.getUserId()) && results.getUserId().equals("11")) {
							alertDialog = new AlertDialog.Builder(getActivity())
									.setTitle(R.string.farmers_login_facebook_no_connection_title)
									.setMessage(R.string.farmers_login_facebook_no_connection)
									.setPositiveButton(R.string.button_register, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Session facebookSession = Session.getActiveSession();
											if (facebookSession != null && facebookSession.isOpened()) {
												Session.getActiveSession().closeAndClearTokenInformation();
											}
											
											FarmersLoginFragment.this.onClick(getView().findViewById(R.id.tvRegister));
										}
									})
									.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Session facebookSession = Session.getActiveSession();
											if (facebookSession != null && facebookSession.isOpened()) {
												Session.getActiveSession().closeAndClearTokenInformation();
											}
										}
									})
									.show();
						} else if (!StringExtensions.isNullOrEmpty(results.getUserId()) && results.getUserId().equals("12")) {
							alertDialog = new AlertDialog.Builder(getActivity())
									.setTitle(R.string.farmers_login_css_no_connection_title)
									.setMessage(R.string.farmers_login_css_no_connection)
									.setPositiveButton(android.R.string.ok, null)
									.show();
						} else {
							alertDialog = new AlertDialog.Builder(getActivity()).setMessage(results.getErrorMsg())
									.setPositiveButton(android.R.string.ok, null).show();
						}
					} else if (results == null) {
						// No required information returned from server, assume general error
						resetProgressDialog();
						resetAlertDialog();
						
						alertDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.login_error_retrieving_data)
								.setPositiveButton(android.R.string.ok, null).show();
					} else {
						// Save our user_id
						UbiSettings.Config.logIn(results.getUserId());
						
						// Successful login, now get the user's details
						userTask = new UbiUserTask(getActivity(), true);
						userTask.parallelExecute();
					}
				} else if (UbiWebApiConstants.ACTION_USER_COMPLETE.equals(action)) {
					// We have finished retrieving the current user
					
					// Retrieve the result from the intent
					Bundle extras = intent.getExtras();
					
					final UbiUserResults results = extras.getParcelable(Constants.EXTRA_RESULT);
					
					// Determine if there was an error and then perform any
					// necessary post login settings.
					if (results != null && !StringExtensions.isNullOrEmpty(results.getErrorMsg())) {
						// Looks like we got an error
						resetProgressDialog();
						resetAlertDialog();
						cancelLogIn();
						alertDialog = new AlertDialog.Builder(getActivity()).setMessage(results.getErrorMsg())
								.setPositiveButton(android.R.string.ok, null).show();
					} else if (results == null) {
						// Something went wrong
						resetProgressDialog();
						resetAlertDialog();
						cancelLogIn();
						alertDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.login_error_retrieving_data)
								.setPositiveButton(android.R.string.ok, null).show();
					} else {
						// Save the user's display name and score
						SharedPreferences settings = UbiSettings.Config.getPreferences();
						SharedPreferences.Editor editor = settings.edit();
						final String displayName = results.getDisplayName();
						editor.putString(UbiSettings.Config.USER_DISPLAY_NAME, displayName);
						editor.putString(UbiSettings.Config.USER_SCORE, results.getScore() != null ? results.getScore().toString() : null);
						ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
						
						// Make sure all dialogs are dismissed
						resetProgressDialog();
						resetAlertDialog();
						
						// Let the user know they've logged in
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), String.format(
										Locale.US, getString(R.string.login_welcome_format), displayName),
										Toast.LENGTH_LONG).show();
							}
						});
						
						// Finish and let whoever started this know it completed successfully
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
				}
			}
		}
	};
	
	/**
	 * Dismisses the current alert dialog, if any.
	 */
	private synchronized void resetAlertDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}
	
	/**
	 * Dismisses the current progress dialog, if any.
	 */
	private synchronized void resetProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
