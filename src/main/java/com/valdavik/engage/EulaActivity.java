/*
 * Shows the license title and text stored in settings, in one of two modes. When the latest
 * version has already been agreed to, the screen is read-only: Up is enabled, the buttons are
 * hidden and back leaves normally. Otherwise Accept stores the current version as agreed and
 * finishes with RESULT_OK, Decline offers to accept after all or to uninstall, and back only moves
 * the task to the background. Later calls read the mode back from whether the button row is gone.
 */
package com.valdavik.engage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bw.api.ApiAdapter;
import com.bw.api.ApiAdapterFactory;
import com.valdavik.engage.test.R;

import java.util.EnumSet;

public class EulaActivity extends UbiBaseActivity {
    /** Use this for startActivityForResult */
    public static final int REQUEST_CODE = 99;
    /** Use this for Intent finding */
    public static final String ACTION_SHOW_EULA =
            "com.valdavik.engage.EulaActivity.show_eula";

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The options are set before super.onCreate so they are already in place while the base
        // class's onCreate runs.
        super.setOptions(EnumSet.of(
                IUbiBaseActivityOptions.Option.SkipEula,
                IUbiBaseActivityOptions.Option.SkipLogin));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.eula);

        if(agreedToLatestEula()) {
            ApiAdapter api = ApiAdapterFactory.getApiAdapter();
            api.setDisplayHomeAsUpEnabled(this, true);

            findViewById(R.id.layoutButtons).setVisibility(View.GONE);
            findViewById(R.id.tableRow2).setVisibility(View.GONE);
            // On API 14 and later the scroll view is anchored to the parent's bottom edge while
            // the button row is hidden.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        findViewById(R.id.scrollView1).getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                findViewById(R.id.scrollView1).setLayoutParams(params);
            }
        } else {
            // The buttons get the shared listener only in agreement mode; in read-only mode they
            // are hidden and have no listener.
            findViewById(R.id.btnAccept).setOnClickListener(mClickListener);
            findViewById(R.id.btnDecline).setOnClickListener(mClickListener);
        }
        ((TextView)findViewById(R.id.tvEulaTitle)).setText(
                UbiSettings.Config.getEulaTitle());
        ((TextView)findViewById(R.id.tvEulaText)).setText(
                UbiSettings.Config.getEulaText());
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == ApiAdapterFactory.getApiAdapter().getActionBarHomeId()){
            // This ID represents the Home or Up button; treat it like Back.
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.valdavik.engage.UbiBaseActivity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // A gone button row marks read-only mode, where back behaves normally. During agreement,
        // moveTaskToBack(true) sends the whole task to the background without finishing, so back
        // cannot leave this screen.
        if(findViewById(R.id.layoutButtons).getVisibility() == View.GONE) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * The listener is created as a field initializer, so it already exists when onCreate attaches
     * it and when the decline dialog calls it again.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("CommitPrefEdits")
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btnAccept:
                    // Copies the current EULA_VERSION into EULA_AGREED_VERSION, so version 3
                    // becomes agreed version 3, and a missing version is stored as 0. The edit is
                    // saved through the adapter, and the base adapter commits it.
                    SharedPreferences configPrefs =
                        UbiSettings.Config.getPreferences();
                    SharedPreferences.Editor cfgEditor = configPrefs.edit();
                    // Load the latest agreed version
                    cfgEditor.putInt(UbiSettings.Config.EULA_AGREED_VERSION,
                         configPrefs.getInt(UbiSettings.Config.EULA_VERSION, 0));

                    ApiAdapterFactory.getApiAdapter().
                        applyPreferenceChanges(cfgEditor);

                    // Continue creating the form
                    setResult(RESULT_OK);
                    finish();
                    break;
                case R.id.btnDecline:
                    new AlertDialog.Builder(EulaActivity.this)
                    .setMessage(R.string.eula_decline_message)
                    .setPositiveButton(R.string.eula_accept,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            // Accepting from the dialog reuses the Accept branch by passing the
                            // Accept button, whose id selects that case.
                            mClickListener.onClick(findViewById(R.id.btnAccept));
                        }
                    })
                    .setNegativeButton(R.string.eula_uninstall,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            try {
                                // The uninstall screen is requested with ACTION_DELETE on a
                                // package: URI naming this app's package.
                                Uri packageURI = Uri.parse("package:"
                                        + UbiApplication.getAppContext().getPackageName());
                                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                                startActivity(uninstallIntent);
                            } catch(Exception ex) {
                                // If the uninstall screen cannot be started, an error dialog is
                                // shown instead, and its OK ends the process with System.exit(0).
                                new AlertDialog.Builder(EulaActivity.this)
                                    .setMessage(R.string.eula_uninstall_error)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            System.exit(0);
                                        }
                                    })
                                    .show();
                            }

                        }
                    })
                    .show();
                    break;
            }

        }
    };

    /** Gets if the latest eula was agreed to */
    public static boolean agreedToLatestEula() {
        // Delegates to the settings check; onCreate uses the result to choose between read-only
        // and agreement mode.
        return UbiSettings.Config.agreedToLatestEula();
    }
}
