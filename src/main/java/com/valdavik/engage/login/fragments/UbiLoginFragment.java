/*
 * Drives the email/password login, Facebook login and web registration screen: button clicks start
 * a UbiLoginTask, a Facebook session plus UbiOAuthLoginTask, or a WebRegisterDialog. One
 * BroadcastReceiver, registered only between onResume and onPause, reacts to ACTION_LOGIN_COMPLETE
 * by logging the user id in and starting a UbiUserTask, then to ACTION_USER_COMPLETE by saving the
 * display name and score and finishing the activity with RESULT_OK. The alertDialog and
 * progressDialog fields are shared by every step, and each new dialog is preceded by the matching
 * reset call, so at most one of each is showing. Any error answer from either step dismisses the
 * dialogs and shows a message.
 */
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
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bw.api.ApiAdapterFactory;
import com.bw.classes.SimpleCrypto;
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
import com.valdavik.engage.login.WebRegisterDialog;
import com.valdavik.engage.test.R;
import com.valdavik.engage.util.ZipUtil;
import com.valdavik.engage.webapi.UbiWebApiConstants;
import com.valdavik.engage.webapi.objects.UbiLoginResults;
import com.valdavik.engage.webapi.objects.UbiOAuthParameters;
import com.valdavik.engage.webapi.objects.UbiUserResults;
import com.valdavik.engage.webapi.tasks.UbiLoginTask;
import com.valdavik.engage.webapi.tasks.UbiOAuthLoginTask;
import com.valdavik.engage.webapi.tasks.UbiUserTask;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Handles its own clicks, so onClick must cover every view id given this listener in onCreateView.
 */
public class UbiLoginFragment extends LoginFragment implements View.OnClickListener
{
    private static final String TAG = "UbiLoginFragment";

    /**
     * Created in onCreateView; the success path of loginReceiver posts the welcome toast through
     * it.
     */
    private Handler handler;
    /**
     * The currently shown alert, if any; resetAlertDialog dismisses it before another is shown.
     */
    private AlertDialog alertDialog;
    /**
     * The currently shown progress dialog; it stays up from the start of login until a broadcast
     * result dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Kept so cancelLogIn can cancel a password login that is still running.
     */
    private UbiLoginTask loginTask;
    /**
     * Kept so cancelLogIn can cancel the user-details request that follows a successful login.
     */
    private UbiUserTask userTask;

    /**
     * Holds the OAuth parameters and profile fields between Facebook login and registration.
     */
    private LoginActivity loginActivity;
    /**
     * True only after a Facebook user was fetched; logIn resets it, and gotoRegistration uses it
     * to decide whether to prefill the registration page.
     */
    private boolean oAuthLogin;

    /**
     * The Facebook SDK helper needs every lifecycle event forwarded to it, which the overrides
     * below do.
     */
    private UiLifecycleHelper uiHelper;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Cast assumes the fragment is always hosted by LoginActivity; a different host throws
        // ClassCastException here.
        loginActivity = (LoginActivity)getActivity();
        // Built with no status callback; facebookLogin passes its own callback when it opens the
        // session.
        uiHelper = new UiLifecycleHelper(getActivity(), null);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Made here rather than in onCreate, so it exists before any broadcast can arrive in
        // onResume.
        handler = new Handler();

        View view = inflater.inflate(R.layout.ubi_login, container, false);

        view.findViewById(R.id.btnLogin).setOnClickListener(this);
        view.findViewById(R.id.btnRegister).setOnClickListener(this);
        view.findViewById(R.id.tvForgotPassword).setOnClickListener(this);

        Button authButton = (Button) view.findViewById(R.id.fbAuthButton);

        // Make sure there isn't an active session
        Session session = Session.getActiveSession();
        // Clearing the token here means the Facebook button starts from a fresh login rather than
        // reusing an earlier session.
        if (session != null)
        {
            session.closeAndClearTokenInformation();
        }

        authButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        uiHelper.onResume();

        // Both actions go to the same receiver object; the single unregisterReceiver in onPause
        // removes both filters.
        registerLoginReceiver(new IntentFilter(UbiWebApiConstants.ACTION_LOGIN_COMPLETE));
        registerLoginReceiver(new IntentFilter(UbiWebApiConstants.ACTION_USER_COMPLETE));
    }

    /**
     * SuppressLint is needed because the three-argument registerReceiver only exists on newer APIs
     * and is called only behind the version check.
     */
    @SuppressLint("NewApi")
    private void registerLoginReceiver(IntentFilter filter)
    {
        // RECEIVER_NOT_EXPORTED, available from API 33, keeps other apps from delivering these
        // actions to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(loginReceiver, filter);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        uiHelper.onPause();

        // Must stay paired with onResume; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(loginReceiver);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the Facebook session finish after its login UI returns.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = null;
        // Cases that do their own work return early; the others set intent, which is started after
        // the switch if it is not null.
        switch (v.getId())
        {
        case R.id.tvForgotPassword:
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.urlPortalForgotPassword)));
        }
            break;

        case R.id.btnLogin:
        {
            logIn();
        }
            // Return rather than break: logIn handles everything, so the intent check below is
            // skipped.
            return;

        case R.id.tvRegister:
        case R.id.btnRegister:
        {
            // gotoRegistration shows an in-app dialog and returns null, so nothing is started
            // after the switch for this case.
            intent = gotoRegistration();
        }
            break;
        case R.id.fbAuthButton:
        {
            facebookLogin();
        }
            return;
        }

        if (intent != null)
        {
            startActivity(intent);
        }
    }

    /**
     * Builds the registration URL, prefilled with Facebook data after an OAuth login, and shows it
     * in a WebRegisterDialog whose result logs the new user in.
     */
    private Intent gotoRegistration()
    {
        String url = getString(R.string.urlPortalRegister);
        // Without a Facebook login the plain portal registration URL is used unchanged.
        if (oAuthLogin)
        {
            try
            {
                String charset = "UTF-8";
                Hashtable<String, String> oAuthFields = loginActivity.getOAuthHashtable();
                UbiOAuthParameters oAuthParameters = loginActivity.getOAuthParams();
                // Packs eight pipe-separated fields in a fixed order, leaving missing profile
                // values empty; for example first name A, email e and nothing else gives "A||e|||"
                // followed by the OAuth id, expiry and token.
                StringBuilder builder = new StringBuilder();
                if (!StringExtensions.isNullOrEmpty(oAuthFields.get("fname")))
                {
                    builder.append(oAuthFields.get("fname"));
                }
                builder.append("|");
                if (!StringExtensions.isNullOrEmpty(oAuthFields.get("lname")))
                {
                    builder.append(oAuthFields.get("lname"));
                }
                builder.append("|");
                if (!StringExtensions.isNullOrEmpty(oAuthFields.get("email")))
                {
                    builder.append(oAuthFields.get("email"));
                }
                builder.append("|");
                if (!StringExtensions.isNullOrEmpty(oAuthFields.get("username")))
                {
                    builder.append(oAuthFields.get("username"));
                }
                builder.append("|");
                if (!StringExtensions.isNullOrEmpty(oAuthFields.get("dob")))
                {
                    builder.append(oAuthFields.get("dob"));
                }
                builder.append("|");
                // The OAuth id, expiry and token are appended without an empty check, unlike the
                // profile fields above.
                builder.append(oAuthParameters.getOAuthId());
                builder.append("|");
                builder.append(CalendarExtensions.toISODateTime(oAuthParameters.getTokenExpireationDateTime()));
                builder.append("|");
                builder.append(oAuthParameters.getToken());

                // The key pair comes from settings and is passed straight to SimpleCrypto as two
                // byte arrays.
                Pair<byte[], byte[]> keys = UbiSettings.Config.getEncryptionKey();
                String data = builder.toString();
                // Order matters: the text is compressed, then encrypted, then Base64 encoded
                // without line breaks, then URL encoded so the result fits in one query value.
                byte[] bytes = ZipUtil.compress(data);
                byte[] enc = SimpleCrypto.encrypt(bytes, keys.first, keys.second);
                String b64 = Base64.encodeToString(enc, Base64.NO_WRAP);
                String enc64 = URLEncoder.encode(b64, charset);

                // Replaces url only if every step above succeeded.
                url = String.format("%s?data=%s", getString(R.string.urlPortalRegister), enc64);
            }
            catch (Exception e)
            {
                // On any failure the plain registration URL is kept, so registration still opens
                // without prefilled data.
                Log.e(TAG, "gotRegistration", e);
            }
        }

        // The ua=droid parameter is added in both cases, after any data parameter.
        Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("ua", "droid").build();
        WebRegisterDialog dialog = new WebRegisterDialog(getActivity(), uri.toString(), new WebRegisterDialog.OnCompleteListener()
        {
            @Override
            public void onComplete(String userId, Exception error)
            {
                // A successful registration returns the new user's id; log in with it
                if (!StringExtensions.isNullOrEmpty(userId))
                {
                    // Registration has already created the account, so the user id is stored
                    // directly and the password login step is skipped.
                    UbiSettings.Config.logIn(userId);

                    resetAlertDialog();
                    resetProgressDialog();

                    // Cancelable; cancelling runs cancelLogIn, which stops the user task and logs
                    // out again.
                    progressDialog = ProgressDialog.show(getActivity(), "", "Logging In...", true, true, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            cancelLogIn();
                        }
                    });

                    // The user task's result arrives as ACTION_USER_COMPLETE in loginReceiver,
                    // which finishes the login.
                    userTask = new UbiUserTask(getActivity(), true);
                    userTask.parallelExecute();
                }
            }
        });
        dialog.show();

        // Null tells onClick not to start an activity, since the dialog already handles
        // registration.
        return null;
    }

    private void facebookLogin()
    {
        // Passing true allows the Facebook login UI; the callback can run for several state
        // changes, but only an opened session continues.
        Session.openActiveSession(getActivity(), this, true, new Session.StatusCallback()
        {
            @Override
            public void call(final Session session, SessionState state, Exception exception)
            {
                // Closed or failed states are ignored, so a cancelled Facebook login shows
                // nothing.
                if (session.isOpened())
                {
                    resetProgressDialog();
                    resetAlertDialog();
                    // Not cancelable, so the user waits for the profile request to end.
                    progressDialog = ProgressDialog.show(getActivity(), null, "Retrieving Information from Facebook...", true, false);

                    // Fetches the signed-in user's profile; with no user, an alert is shown and
                    // the token is cleared so the next attempt starts over.
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback()
                    {
                        @Override
                        public void onCompleted(GraphUser user, Response response)
                        {
                            resetProgressDialog();
                            resetAlertDialog();
                            if (user != null)
                            {
                                Log.d(TAG, String.format("facebookLogin %s", user.getUsername()));
                                Session session = Session.getActiveSession();
                                progressDialog = ProgressDialog.show(getActivity(), null, "Logging In...", true, false);
                                // The current time is recorded as the issue time and the session
                                // expiry as the token expiry; "FB" and "2.0" are passed to
                                // UbiOAuthParameters as given.
                                UbiOAuthParameters params = new UbiOAuthParameters(user.getId(), session.getAccessToken(), Calendar.getInstance(), CalendarExtensions.fromDate(session.getExpirationDate()),
                                        "FB", "2.0");
                                loginActivity.setOAuthParams(params);
                                // Setting this before the task starts makes a later registration,
                                // for example from the special error dialog, prefill from these
                                // fields.
                                oAuthLogin = true;
                                Hashtable<String, String> oAuthFields = new Hashtable<String, String>();
                                oAuthFields.put("fname", user.getFirstName());
                                oAuthFields.put("lname", user.getLastName());
                                oAuthFields.put("email", (String) user.getProperty("email"));
                                oAuthFields.put("username", user.getUsername());
                                oAuthFields.put("dob", user.getBirthday());
                                loginActivity.setOAuthHashtable(oAuthFields);

                                // The params are passed to the task here and are also stored on
                                // loginActivity above.
                                UbiOAuthLoginTask oAuthTask = new UbiOAuthLoginTask(getActivity(), false, true);
                                oAuthTask.parallelExecute(params);

                            }
                            else
                            {
                                Log.d(TAG, "facebookLogin no user");
                                // Same reset-then-show order as elsewhere, so only this alert is
                                // showing.
                                alertDialog = new AlertDialog.Builder(getActivity()).setMessage("Unable to retrieve Facebook information. Please try again.").setPositiveButton(android.R.string.ok, null)
                                        .show();
                                Session.getActiveSession().closeAndClearTokenInformation();
                            }
                        }
                    });
                }
            }
        }, UbiSettings.Config.getFacebookPermissions());
    }


    /**
     * Drives the second half of the login: results come in as parcelable extras under
     * Constants.EXTRA_RESULT, and the action decides which result type to read.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver()
    {
        @Override
        @SuppressLint("CommitPrefEdits")
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action != null)
            {
                if (UbiWebApiConstants.ACTION_LOGIN_COMPLETE.equals(action))
                {
                    // Assumes the intent has extras; only a null result inside them is handled.
                    UbiLoginResults results = intent.getExtras().getParcelable(Constants.EXTRA_RESULT);

                    // A result with a non-empty error message is a failure even if it also carries
                    // a user id.
                    if (results != null && !StringExtensions.isNullOrEmpty(results.getErrorMsg()))
                    {
                        resetProgressDialog();
                        resetAlertDialog();

                        // A failed login whose user id is exactly "11" gets a dialog offering
                        // registration instead of the plain error message.
                        if (!StringExtensions.isNullOrEmpty(results.getUserId()) && results.getUserId().equals("11"))
                        {
                            alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.ubi_login_facebook_no_connection_title)
                                    .setMessage(R.string.ubi_login_facebook_no_connection)
                                    .setPositiveButton(R.string.button_register, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            Session session = Session.getActiveSession();
                                            if (session != null && session.isOpened())
                                            {
                                                Session.getActiveSession().closeAndClearTokenInformation();
                                            }

                                            // Closes the Facebook session first, then runs the
                                            // same path as tapping the register button, so
                                            // gotoRegistration can still prefill from the stored
                                            // OAuth fields.
                                            UbiLoginFragment.this.onClick(getView().findViewById(R.id.btnRegister));
                                        }
                                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Session session = Session.getActiveSession();
                                    if (session != null && session.isOpened())
                                    {
                                        Session.getActiveSession().closeAndClearTokenInformation();
                                    }
                                }
                            })
                                    .show();

                        }
                        else
                        {
                            alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage(results.getErrorMsg())
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    }
                    else if (results == null)
                    {
                        // A missing result is reported with a generic retrieval error.
                        resetProgressDialog();
                        resetAlertDialog();

                        alertDialog = new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.login_error_retrieving_data)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                    else
                    {
                        // On success the progress dialog is kept up while the user details are
                        // fetched.
                        UbiSettings.Config.logIn(results.getUserId());
                        userTask = new UbiUserTask(getActivity(), true);
                        userTask.parallelExecute();
                    }
                }
                else if (UbiWebApiConstants.ACTION_USER_COMPLETE.equals(action))
                {
                    // Same three-way split as the login result: error message, missing result, or
                    // success.
                    UbiUserResults results = intent.getExtras().getParcelable(Constants.EXTRA_RESULT);
                    if (results != null && !StringExtensions.isNullOrEmpty(results.getErrorMsg()))
                    {
                        resetProgressDialog();
                        resetAlertDialog();

                        // A failed user fetch undoes the login stored in settings, so the app is
                        // not left logged in without user details.
                        cancelLogIn();
                        alertDialog = new AlertDialog.Builder(getActivity())
                                .setMessage(results.getErrorMsg())
                                .setPositiveButton(android.R.string.ok, null)
                                .show();

                    }
                    else if (results == null)
                    {
                        resetProgressDialog();
                        resetAlertDialog();

                        cancelLogIn();
                        alertDialog = new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.login_error_retrieving_data)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                    else
                    {
                        // Both values are written in one editor and handed to the API adapter,
                        // which applies the changes.
                        SharedPreferences prefs = UbiSettings.Config.getPreferences();
                        SharedPreferences.Editor editor = prefs.edit();
                        final String displayName = results.getDisplayName();
                        editor.putString(UbiSettings.Config.USER_DISPLAY_NAME, displayName);
                        // A null score is stored as null rather than as text.
                        editor.putString(UbiSettings.Config.USER_SCORE, results.getScore() != null ? results.getScore().toString() : null);
                        ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);

                        resetProgressDialog();
                        resetAlertDialog();

                        // Posted so it runs on the handler's thread after this receiver returns;
                        // the activity is finished right below.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(getActivity(), String.format(Locale.US, getString(R.string.login_welcome_format), displayName), Toast.LENGTH_LONG).show();
                            }
                        });

                        // RESULT_OK tells the caller that login completed.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
            }
        }
    };

    /**
     * Validates the form, then starts a password login; the email is trimmed but the password is
     * used exactly as typed.
     */
    private void logIn()
    {
        resetAlertDialog();
        resetProgressDialog();

        oAuthLogin = false;

        // Reads from getView, so this can only run while the view exists.
        String email = ((EditText)getView().findViewById(R.id.etUsername)).getText().toString().trim();
        String password = ((EditText)getView().findViewById(R.id.etPassword)).getText().toString();

        if (StringExtensions.isNullOrEmpty(email))
        {
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.login_email_required)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        else if (StringExtensions.isNullOrEmpty(password))
        {
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.login_password_required)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        else
        {
            // Cancels any earlier tasks and clears the stored login before a new attempt, so an
            // old result cannot overwrite the new login.
            cancelLogIn();

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            // Cancelling the dialog stops the task and logs out through cancelLogIn.
            progressDialog = ProgressDialog.show(getActivity(), "", "Logging In...", true, true, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    cancelLogIn();
                }
            });
            loginTask = new UbiLoginTask(getActivity(), true, false);
            // The password field is cleared right after the task starts, so it does not stay on
            // screen.
            loginTask.parallelExecute(email, password);

            ((EditText)getView().findViewById(R.id.etPassword)).setText(null);
        }
    }

    /**
     * Cancels whichever tasks were started and always logs out, even when no task exists.
     */
    private void cancelLogIn()
    {
        if (loginTask != null)
        {
            loginTask.cancel(true);
        }

        if (userTask != null)
        {
            userTask.cancel(true);
        }

        // Runs on every call, so calling this before a new login also clears a previous one.
        UbiSettings.Config.logOut();
    }

    /**
     * Safe to call when nothing is shown; the field is cleared so the next dismiss is skipped.
     */
    private synchronized void resetAlertDialog()
    {
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Same pattern as resetAlertDialog, for the progress dialog.
     */
    private synchronized void resetProgressDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
