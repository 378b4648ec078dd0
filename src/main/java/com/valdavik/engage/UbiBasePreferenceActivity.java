/*
 * Makes a PreferenceActivity pass first-time setup, the EULA and login before it counts as ready,
 * and locks screen orientation from a resource flag. Every onResume runs processOptions. The first
 * unmet step starts its activity for a result and returns, leaving mPassed false; this activity
 * resumes when that one finishes, so the check repeats. mPassed turns true only once every step
 * not skipped through mOptions is met.
 */
package com.valdavik.engage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valdavik.engage.IUbiBaseActivityOptions.Option;
import com.valdavik.engage.login.LoginActivity;
import com.valdavik.engage.test.R;

import java.util.EnumSet;

/**
 * Base activity that handles the basic boot process.
 */
public class UbiBasePreferenceActivity extends PreferenceActivity
{
    // Class Variables
    private boolean mPassed;
    /**
     * Null means no step is skipped. setOptions must be called before onResume for the first check
     * to honour it.
     */
    private EnumSet< Option > mOptions;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        processOptions();
    }

    private void processOptions()
    {
        // Setup is checked before the orientation lock, so a screen sent to setup keeps its
        // default orientation until it resumes with setup complete.
        if ( ( mOptions == null || !mOptions.contains( Option.SkipSetup ) ) && showSetup() )
        {
            return;
        }

        if ( mOptions == null || !mOptions.contains( Option.SkipOrientationLock ) )
        {
            // The allow_landscape resource picks sensor rotation when true and fixed portrait when
            // false. SkipOrientationLock leaves orientation as it is.
            if ( getResources().getBoolean( R.bool.allow_landscape ) )
            {
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
            }
            else
            {
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
            }
        }

        if ( ( mOptions == null || !mOptions.contains( Option.SkipEula ) ) && showEula() )
        {
            return;
        }

        if ( ( mOptions == null || !mOptions.contains( Option.SkipLogin ) ) && showLogin() )
        {
            return;
        }

        // Reached only when each step is met or skipped. For example, with options {SkipEula} and
        // setup done and the user logged in, this is set without checking the EULA.
        mPassed = true;
    }

    private boolean showEula()
    {
        // Each show method returns true when it launched its activity, which ends processOptions
        // early. The step's REQUEST_CODE lets results be told apart.
        boolean agreed = EulaActivity.agreedToLatestEula();
        if ( !agreed )
        {
            mPassed = false;
            Intent bootIntent = new Intent( this, EulaActivity.class );
            startActivityForResult( bootIntent, EulaActivity.REQUEST_CODE );
        }

        return !agreed;
    }

    private boolean showLogin()
    {
        boolean logged = LoginActivity.isLoggedIn();
        if ( !logged )
        {
            mPassed = false;
            Intent loginIntent = new Intent( this, LoginActivity.class );
            startActivityForResult( loginIntent, LoginActivity.REQUEST_CODE );
        }

        return !logged;
    }

    private boolean showSetup()
    {
        boolean setup = UbiSettings.Config.getFirstSetupComplete();
        if ( !setup )
        {
            mPassed = false;
            Intent launchIntent = new Intent( this, LaunchActivity.class );
            startActivityForResult( launchIntent, LaunchActivity.REQUEST_CODE );
        }
        return !setup;
    }

    public void setOptions( EnumSet< Option > options )
    {
        // The set is kept by reference, so later changes the caller makes to it affect the next
        // check.
        mOptions = options;
    }

    public EnumSet< Option > getOptions()
    {
        return mOptions;
    }

    public boolean getPassed()
    {
        return mPassed;
    }
}
