/*
 * Password gate shown before the rest of the app. Entering the correct password stores an
 * "unlocked" flag in Config's preferences, so later launches pass straight through and
 * LaunchActivity can check the same flag through isUnlocked.
 */
package com.valdavik.engage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.bw.api.ApiAdapterFactory;
import com.valdavik.engage.UbiSettings.Config;
import com.valdavik.engage.test.R;

public class LockActivity extends Activity implements OnClickListener {
	
	/**
	 * The entered text must equal this constant exactly: case-sensitive, with no trimming.
	 */
	private static final String PASSWORD = "LOCK_PASSWORD_PLACEHOLDER";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = Config.getPreferences();
		boolean unlocked = prefs.getBoolean("unlocked", false);
		
		// An already unlocked device finishes at once with RESULT_OK, without showing the layout.
		if(unlocked){
			gotoApp();
		}
		else {
			setContentView(R.layout.lock);
			findViewById(R.id.btnGo).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnGo:
			String t = ((EditText)findViewById(R.id.etPassword)).getText().toString();
			if(PASSWORD.equals(t)){
				gotoApp();
			}
			else {
				new AlertDialog.Builder(this).setMessage("Invalid Password")
				.setPositiveButton(android.R.string.ok, null).show();
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing, so the gate cannot be
		// dismissed without the password.
		moveTaskToBack(true);
	}
	
	public static boolean isUnlocked(){
		SharedPreferences prefs = Config.getPreferences();
		boolean unlocked = prefs.getBoolean("unlocked", false);
		return unlocked;
	}
	
	private void gotoApp(){
		SharedPreferences prefs = Config.getPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("unlocked", true);
		// The flag is written before RESULT_OK is set and the activity finishes, which returns
		// control to LaunchActivity's onActivityResult.
		ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(edit);
		setResult(RESULT_OK);
		finish();
	}
}
