/*
 * Settings screen that shows one preference resource chosen by the intent action, a legacy single
 * screen below API 14, or preference headers otherwise. An optional "position" extra jumps
 * straight to one header, by a route that depends on the API level and on pane mode. From API 11
 * on the header list is shown through PreferenceHeaderAdapter, whose switch enablers are created
 * here. Changes to the auto-start preferences are forwarded to TripStarterService, and log-out is
 * confirmed in a dialog before it runs.
 */
package com.valdavik.engage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.bw.api.ApiAdapterFactory;
import com.valdavik.engage.preferences.IPreferenceHeaderCompoundEnabler;
import com.valdavik.engage.preferences.PreferenceHeaderAdapter;
import com.valdavik.engage.preferences.PreferenceHeaderEnabler;
import com.valdavik.engage.starter.TripStarterService;
import com.valdavik.engage.test.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SettingsActivity extends UbiBasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static final String ACTION_NOTIFICATIONS = "com.valdavik.engage.SettingsActivity.NOTIFICATIONS";
    public static final String ACTION_AUTOSTART = "com.valdavik.engage.SettingsActivity.AUTOSTART";
    public static final String ACTION_UPLOAD = "com.valdavik.engage.SettingsActivity.UPLOAD";
    public static final String ACTION_TRIPVIEW = "com.valdavik.engage.SettingsActivity.TRIPVIEW";

    private List<PreferenceActivity.Header> mHeaders;
    /**
     * Switch enablers keyed by header id, built once by getSwitchEnablers.
     */
    private Hashtable<Long, IPreferenceHeaderCompoundEnabler> mSwitchEnablers;
    private AlertDialog alertDialog;
    /**
     * Header index to open on arrival; -1 means none, and it is reset to -1 once used.
     */
    private int position = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Read before super.onCreate because PreferenceActivity builds its headers during
        // onCreate, and onBuildHeaders needs position by then.
        if (getIntent().hasExtra("position"))
            position = getIntent().getIntExtra("position", 0);

        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();

        if (ACTION_UPLOAD.equals(action))
            addPreferencesFromResource(R.xml.preference_upload);
        else if (ACTION_AUTOSTART.equals(action))
            addPreferencesFromResource(R.xml.preference_auto_start);
        else if (ACTION_NOTIFICATIONS.equals(action))
            addPreferencesFromResource(R.xml.preference_notifications);
        // only used for devices that have old API and therefore don't support headers
        else if (Build.VERSION.SDK_INT < 14)
        {
            // Legacy single screen; its log-out entry shows the dialog, and returning false leaves
            // any other click handling to the preference.
            addPreferencesFromResource(R.xml.preference_headers_legacy);
            Preference p = findPreference(getString(R.string.logout_key));
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    showLogoutDialog();
                    return false;
                }
            });
        }

        ApiAdapterFactory.getApiAdapter().setDisplayHomeAsUpEnabled(this, true);

        // Make sure the auto-start service has been started
        startService(new Intent(this, TripStarterService.class));
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume()
    {
        super.onResume();
        // The header adapter is paused and resumed along with the activity, matching onPause.
        if (getListAdapter() instanceof PreferenceHeaderAdapter)
            ((PreferenceHeaderAdapter) getListAdapter()).resume();
        UbiSettings.Preferences.getPreferences().registerOnSharedPreferenceChangeListener(this);

        if (position > -1)
        {
            // Below API 11 the jump clicks the item at position on the legacy screen and finishes
            // this activity; from 11 on onBuildHeaders has already used it.
            if (Build.VERSION.SDK_INT < 11)
            {
                getPreferenceScreen().onItemClick(null, null, position, 0);
                finish();
            }
            // handled in onBuildHeaders
            position = -1;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (getListAdapter() instanceof PreferenceHeaderAdapter)
            ((PreferenceHeaderAdapter) getListAdapter()).pause();
        UbiSettings.Preferences.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target)
    {
        loadHeadersFromResource(R.xml.preference_headers, target);
        mHeaders = target;

        if (position > -1)
        {
            // position must be a valid index into the loaded headers, or get throws.
            PreferenceActivity.Header h = target.get(position);

            if (isMultiPane())
            {
                // In multi-pane mode the header is shown beside the list.
                switchToHeader(h);
            }
            else
            {
                if (Build.VERSION.SDK_INT >= 14)
                {
                    // In single-pane mode from API 14 on, the header's fragment starts directly
                    // and this list activity finishes. The title is the breadcrumb title, or the
                    // header title when no breadcrumb title is set, with the short title dropped
                    // in that case.
                    int titleRes = 0, shortTitleRes = 0;
                    titleRes = h.breadCrumbTitleRes;
                    shortTitleRes = h.breadCrumbShortTitleRes;
                    if (titleRes == 0)
                    {
                        titleRes = h.titleRes;
                        shortTitleRes = 0;
                    }
                    startWithFragment(h.fragment, h.fragmentArguments, null, 0, titleRes, shortTitleRes);
                    finish();
                }
                else
                {
                    onHeaderClick(h, position);
                }
            }

            // handle only once
            position = -1;
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // The action-bar home button acts like Back.
        if (item.getItemId() == ApiAdapterFactory.getApiAdapter().getActionBarHomeId())
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setListAdapter(ListAdapter adapter)
    {
        // From API 11 on, the list shows PreferenceHeaderAdapter over mHeaders; if onBuildHeaders
        // has not filled mHeaders, the headers are copied from the given adapter.
        if (Build.VERSION.SDK_INT < 11)     // older releases keep the default adapter
            super.setListAdapter(adapter);
        else
        {
            if (mHeaders == null)
            {
                mHeaders = new ArrayList<PreferenceActivity.Header>();
                for (int i = 0; i < adapter.getCount(); i++)
                    mHeaders.add((PreferenceActivity.Header) adapter.getItem(i));
            }

            super.setListAdapter(new PreferenceHeaderAdapter(this, mHeaders, getSwitchEnablers()));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onHeaderClick(PreferenceActivity.Header header, int position)
    {
        // The log-out header opens the confirmation dialog instead of any fragment.
        if (header != null && header.id == R.id.log_out)
            showLogoutDialog();
        else
            super.onHeaderClick(header, position);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // A change to either auto-start key tells TripStarterService the current GPS auto-start
        // value through ACTION_ENABLE_LOCATION_CHANGE.
        if (UbiSettings.Preferences.AUTO_START_ENABLE.equals(key) ||
            UbiSettings.Preferences.AUTO_START_GPS_ENABLE.equals(key))
        {
            startService(new Intent(this, TripStarterService.class)
                .setAction(TripStarterService.ACTION_ENABLE_LOCATION_CHANGE)
                .putExtra(Constants.EXTRA_VALUE, UbiSettings.Preferences.autostartGPSEnabled(false)));
        }
    }

    private void showLogoutDialog()
    {
        // Only one dialog exists at a time; onPause also dismisses it so it does not outlive the
        // paused window.
        if (alertDialog != null)
            alertDialog.dismiss();

        alertDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.settings_logout_title)
        .setMessage(R.string.settings_logout_confirm)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // On OK the user is logged out, the caller receives RESULT_OK and settings close;
                // Cancel only closes the dialog.
                UbiSettings.Config.logOut();
                setResult(RESULT_OK);
                finish();
            }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
    }

    private Hashtable<Long, IPreferenceHeaderCompoundEnabler> getSwitchEnablers()
    {
        if (mSwitchEnablers == null)
        {
            mSwitchEnablers = new Hashtable<Long, IPreferenceHeaderCompoundEnabler>();
            // Keyed by the header id widened to long, which is the type of Header.id; only the
            // notification settings header gets an enabler, tied to NOTIFICATIONS_ENABLE.
            mSwitchEnablers.put((long) R.id.notification_settings, new PreferenceHeaderEnabler(this, UbiSettings.Preferences.NOTIFICATIONS_ENABLE));
        }
        return mSwitchEnablers;
    }
}
