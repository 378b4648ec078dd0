/*
 * Hosts the login screens, starting with a type picker and swapping in the chosen login fragment
 * on the back stack, which the home button and back key pop. It keeps the OAuth parameters and
 * field table that fragments store and read back through the getters and setters. A Facebook
 * session status callback is attached only between onResume and onPause, and any Facebook activity
 * result is forwarded to the active session. On finish, a logged-in user is registered for push
 * messages.
 */
package com.valdavik.engage.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.bw.api.ApiAdapterFactory;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.valdavik.engage.IUbiBaseActivityOptions;
import com.valdavik.engage.UbiBaseSupportFragmentActivity;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.login.fragments.FarmersLoginFragment;
import com.valdavik.engage.login.fragments.LoginFragment;
import com.valdavik.engage.login.fragments.LoginTypeFragment;
import com.valdavik.engage.login.fragments.UbiLoginFragment;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.objects.UbiOAuthParameters;
import com.valdavik.engage.webapi.tasks.UbiRegisterPushTask;
import com.google.android.gcm.GCMRegistrar;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Hashtable;

/**
 * Handles login request.
 *
 */
public class LoginActivity extends UbiBaseSupportFragmentActivity
	implements LoginTypeFragment.OnLoginTypeSelectedListener {
	public static final int REQUEST_CODE = 12;
	private UbiOAuthParameters mOAuthParams;
	private Hashtable<String, String> mOAuthFields;
	/**
	 * Holds the OAuth parameters that were retrieved from Facebook so that
	 * they can be passed to the UbiOAuthLoginTask.
	 * 
	 * @return UbiOAuthParameters Facebook OAuth information
	 */
	public UbiOAuthParameters getOAuthParams() {
		return mOAuthParams;
	}
	public void setOAuthParams(UbiOAuthParameters oAuthParams) {
		this.mOAuthParams = oAuthParams;
	}
	public Hashtable<String, String> getOAuthHashtable() {
		return mOAuthFields;
	}
	public void setOAuthHashtable(Hashtable<String, String> data) {
		this.mOAuthFields = data;
	}
	
	private Session.StatusCallback mStatusCallback = new SessionStatusCallback();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Options are set before super.onCreate, so they are already in place when the base
		// activity's onCreate runs.
		super.setOptions(EnumSet.of(IUbiBaseActivityOptions.Option.SkipLogin, IUbiBaseActivityOptions.Option.SkipEula));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		if (findViewById(R.id.loginContainer) != null) {
			// After a recreation the fragment manager restores the picker under this tag, so
			// checking for it keeps a second copy from being added.
			if (getSupportFragmentManager().findFragmentByTag("login_pick") == null) {
				LoginTypeFragment firstFragment = new LoginTypeFragment();
				firstFragment.setArguments(getIntent().getExtras());
				
				getSupportFragmentManager().beginTransaction().add(R.id.loginContainer, firstFragment, "login_pick").commit();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == ApiAdapterFactory.getApiAdapter().getActionBarHomeId()) {
			// Pops back from a login fragment to the picker.
			getSupportFragmentManager().popBackStack();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session facebookSession = Session.getActiveSession();
		if (facebookSession != null) {
			// Passes the result to the Facebook session so that its login flow can finish.
			facebookSession.onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Session facebookSession = Session.getActiveSession();
		if (facebookSession != null) {
			// If no session is active at resume time, no callback is attached until the next
			// resume.
			facebookSession.addCallback(mStatusCallback);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Session facebookSession = Session.getActiveSession();
		if (facebookSession != null) {
			facebookSession.removeCallback(mStatusCallback);
		}
	}
	
	@Override
	public void onBackPressed() {
		// With an empty back stack the picker is showing, and back moves the task to the
		// background instead of finishing the activity.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			moveTaskToBack(true);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish() {
		if (LoginActivity.isLoggedIn()) {
			String regId = GCMRegistrar.getRegistrationId(this);
			// With no stored registration id, it registers with the configured sender; otherwise
			// it hands the existing id to the push task.
			if (regId.equals("")) {
				GCMRegistrar.register(this, UbiSettings.Config.getSenderId());
			} else {
				new UbiRegisterPushTask(this).parallelExecute(regId, false);
			}
		}
		
		super.finish();
	}
	
	/**
	 * Allows access to the appropriate field within UbiSettings as a convenience.
	 * 
	 * @return boolean true if the user is logged in
	 */
	public static boolean isLoggedIn() {
		return UbiSettings.Config.isLoggedIn();
	}
	
	public void setOAuthExpirationDate(Calendar date) {
		// Does nothing until OAuth parameters have been set.
		if (mOAuthParams != null) {
			mOAuthParams.setTokenExpireationDateTime(date);
		}
	}
	
	/**
	 * Listens for Facebook session state changes.
	 *
	 */
	public class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			if (session.isOpened()) {
				// Once the session is open it requests the current user, and it closes the active
				// session if no user comes back.
				Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user == null) {
							Session.getActiveSession().close();
						}
					}
				});
			}
		}
	}

	@Override
	public void onLoginTypeSelected(int type) {
		LoginFragment login = null;
		// The farmers button sends 0, which gives FarmersLoginFragment; 1 and any other value give
		// UbiLoginFragment.
		switch (type) {
			case 0:
				login = new FarmersLoginFragment();
				break;
			case 1:
			default:
				login = new UbiLoginFragment();
		}
		
		if (login != null) {
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.replace(R.id.loginContainer, login, "app_login");
			// Adding to the back stack lets back and home return to the picker.
			trans.addToBackStack(null);
			trans.commit();
		}
	}
}
