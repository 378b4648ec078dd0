/*
 * Hosts the app's four tabs (home, trip, feedback, portal) and keeps the trip tab in step with the
 * bound TripRecorderService. onCreate logs in from a matching URI, builds the tabs, starts
 * TripStarterService, binds the recorder and handles push registration, while onResume re-checks
 * login, the trip icon and the map setting. InstantiatingTabListener creates each tab's fragment
 * on first selection and detaches the last one, and the fragments fetch cached views through
 * getHomeView, getTripView, getFeedbackView and getPortalView. The Pair flag tells a fragment
 * whether the view is new and must be added to its container.
 */
package com.valdavik.engage;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bw.api.ApiAdapterFactory;
import com.bw.tabHelper.CompatTab;
import com.bw.tabHelper.CompatTabListener;
import com.bw.tabHelper.TabCompatActivity;
import com.bw.tabHelper.TabHelper;
import com.valdavik.engage.fragments.FeedbackFragment;
import com.valdavik.engage.fragments.HomeFragment;
import com.valdavik.engage.fragments.PortalFragment;
import com.valdavik.engage.fragments.TripFragment;
import com.valdavik.engage.login.LoginActivity;
import com.valdavik.engage.recorder.TripRecorderConnection;
import com.valdavik.engage.recorder.TripRecorderConstants;
import com.valdavik.engage.recorder.TripRecorderService;
import com.valdavik.engage.starter.TripStarterService;
import com.valdavik.engage.test.R;
import com.valdavik.engage.webapi.tasks.UbiRegisterPushTask;
import com.google.android.gcm.GCMRegistrar;

import java.util.UUID;

public class MainActivity extends UbiBaseTabCompatActivity
{
    /**
     * Token for callbacks queued on the application handler; onCreate and onResume both remove
     * everything queued under it.
     */
    private static final Object sCleanupToken = new Object();
    private static final String TAG = "MainActivity";

    private Intent mRecorderIntent;

    /**
     * Created in onCreate on the main thread, so getHandler returns null before then; volatile so
     * other threads see the assigned instance.
     */
    private volatile Handler mHandler = null;

    private CompatTab mSelectedTab = null, mHomeTab, mTripTab, mFeedbackTab, mPortalTab;

    /**
     * Fragment of the last unselected tab, held until the next selection's transaction detaches
     * it.
     */
    private Fragment mFragmentToDetach;

    private TripRecorderConnection mRecorderConnection;

    public TripRecorderService getRecorderService()
    {
        // Null until the service connection is made, and also when the connection has no service.
        return mRecorderConnection != null ? mRecorderConnection.getService() : null;
    }

    public Handler getHandler()
    {
        return mHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Cancel any pending requests to clean out variables
        Handler h = UbiApplication.getAppHandler();
        // Done before the activity sets itself up, so queued cleanup cannot run against the new
        // instance.
        h.removeCallbacksAndMessages(sCleanupToken);

        Intent intent = getIntent();
        if (intent != null && getString(R.string.appScheme).equals(intent.getScheme()))    // log in with the user id carried in the intent's host
        {
            Log.d(TAG, "onCreate - " + intent.getDataString());
            Uri data = intent.getData();
            String sGuid = data.getHost();
            try
            {
                UUID guid = UUID.fromString(sGuid);
                // Parsing then toString passes the id in UUID's standard lowercase form.
                UbiSettings.Config.logIn(guid.toString());
            }
            catch (Exception e)
            {
                // Invalid GUID format
                Log.e(TAG, "onCreate", e);
            }
        }

        mHandler = new Handler();

        setContentView(R.layout.main);
        createTabs();

        // Index 1 is the trip tab, the second one added in createTabs.
        getTabHelper().setSelectedTab(1);               // trip is default tab
        mRecorderIntent = new Intent(this, TripRecorderService.class);
        mRecorderConnection = new TripRecorderConnection(this);
        startService(new Intent(this, TripStarterService.class));
        // BIND_AUTO_CREATE starts the recorder if needed; getRecorderService stays null until the
        // connection reports back.
        bindService(mRecorderIntent, mRecorderConnection, Context.BIND_AUTO_CREATE);

        if (LoginActivity.isLoggedIn())
        {
            final String regId = GCMRegistrar.getRegistrationId(this);
            // With no stored registration id the device registers under the sender id; otherwise
            // the existing id goes to UbiRegisterPushTask.
            if (regId.equals(""))
            {
                GCMRegistrar.register(this, UbiSettings.Config.getSenderId());
            }
            else
            {
                Log.v(TAG, "Already registered");
                new UbiRegisterPushTask(this).parallelExecute(regId, false);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Pairs with the bind in onCreate.
        unbindService(mRecorderConnection);
        mFragmentToDetach = null;
    }

    @SuppressLint({ "CommitPrefEdits", "NewApi" })
    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume");
        super.onResume();
        if (Build.VERSION.SDK_INT >= 11)
            invalidateOptionsMenu();
        // A logged-out user is forced back to the trip tab on every resume.
        if (!UbiSettings.Config.isLoggedIn())
            getTabHelper().setSelectedTab(1);

        // Cancel any pending requests to clean out variables
        Handler h = UbiApplication.getAppHandler();
        h.removeCallbacksAndMessages(sCleanupToken);

        // Tabs are built in onCreate, so this runs only if mHomeTab was not set there.
        if (mHomeTab == null)
            createTabs();

        // The receiver is registered only between onResume and onPause, so the icon is
        // recalculated from isRecording() right after, covering broadcasts missed while paused.
        registerReceiver(mTripReceiver, new IntentFilter(TripRecorderConstants.ACTION_TRIP_STARTED));
        registerReceiver(mTripReceiver, new IntentFilter(TripRecorderConstants.ACTION_TRIP_STOPPED));
        setTripTabIcon(isRecording(), isTabSelected(mTripTab));

        // Applies a map setting changed in SettingsActivity while this activity was in the
        // background.
        setupTripTab();

        // Show auto-start as a default setting
        if (UbiSettings.Config.getPreferences().getBoolean(UbiSettings.Config.INITIALIZE_AUTOSTART, true))
        {
            startActivity(new Intent(this, SettingsActivity.class).putExtra("position", 3));

            SharedPreferences.Editor e = UbiSettings.Config.getPreferences().edit();
            e.putBoolean(UbiSettings.Config.INITIALIZE_AUTOSTART, false);
            // The edit is finished through the API adapter, not here, which is why CommitPrefEdits
            // is suppressed.
            ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(e);
        }
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "onPause");
        super.onPause();
        unregisterReceiver(mTripReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Each item's id is its string resource id, so onMenuItemSelected can switch on those
        // resources.
        menu.add(0, R.string.menu_faq, 0, R.string.menu_faq);
        menu.add(0, R.string.menu_settings, 0, R.string.menu_settings);
        menu.add(0, R.string.menu_agreement, 0, R.string.menu_agreement);
        menu.add(0, R.string.menu_about, 0, Html.fromHtml(getString(R.string.menu_about)));
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case R.string.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.string.menu_faq:
                startActivityForResult(new Intent(this, FAQActivity.class), 11);
                break;
            case R.string.menu_about:
                startActivityForResult(new Intent(this, AboutActivity.class), AboutActivity.REQUEST_CODE);
                break;
            case R.string.menu_agreement:
                startActivityForResult(new Intent(this, EulaActivity.class), EulaActivity.REQUEST_CODE);
                break;
            default:
                result = super.onMenuItemSelected(featureId, item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed()
    {
        // The selected fragment consumes Back only if it implements IHandlesBackPress and returns
        // true; otherwise the task moves to the background instead of the activity finishing.
        if (mSelectedTab == null || !(mSelectedTab.getFragment() instanceof IHandlesBackPress) || !((IHandlesBackPress) mSelectedTab.getFragment()).handleBackPressed())
            moveTaskToBack(true);
    }

    private void createTabs()
    {
        final TabHelper helper = getTabHelper();

        // Tags "home", "trip", "feedback" and "portal" are what isTabSelected and the listeners
        // compare tabs by.
        mHomeTab = helper.newTab("home").setText(R.string.tab_home).setTabListener(new InstantiatingTabListener(this, HomeFragment.class));
        mTripTab = helper.newTab("trip").setText(R.string.tab_trip).setTabListener(new InstantiatingTabListener(this, TripFragment.class));
        mFeedbackTab = helper.newTab("feedback").setText(R.string.tab_feedback).setTabListener(new InstantiatingTabListener(this, FeedbackFragment.class));
        mPortalTab = helper.newTab("portal").setText(R.string.tab_portal).setTabListener(new InstantiatingTabListener(this, PortalFragment.class));

        helper.addTab(mHomeTab);
        helper.addTab(mTripTab);
        helper.addTab(mFeedbackTab);
        helper.addTab(mPortalTab);

        // Below API 11 every tab gets an icon, swapped for a _sel variant when selected; on newer
        // versions only the trip tab gets one, while recording.
        if (Build.VERSION.SDK_INT < 11)
        {
            mHomeTab.setIcon(R.drawable.home_icon);
            mTripTab.setIcon(R.drawable.truck);
            mFeedbackTab.setIcon(R.drawable.comment_bubbles);
            mPortalTab.setIcon(R.drawable.globe);
        }
    }

    private boolean isTabSelected(CompatTab tab)
    {
        // Compares tags, not instances, so a tab rebuilt by createTabs still matches.
        return (mSelectedTab != null && mSelectedTab.getTag().equals(tab.getTag()));
    }

    private void setTripTabIcon(boolean isRecording, boolean isSelected)
    {
        // Below API 11 one of four truck drawables is picked by recording and selected state; from
        // 11 on a red circle appears only while recording.
        if (isRecording)
        {
            if (Build.VERSION.SDK_INT >= 11)
                mTripTab.setIcon(R.drawable.red_circle);
            else
                mTripTab.setIcon(isSelected ? R.drawable.truck_sel_rec : R.drawable.truck_rec);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= 11)
                mTripTab.removeIcon();
            else
                mTripTab.setIcon(isSelected ? R.drawable.truck_sel : R.drawable.truck);
        }
    }

    /**
     * Layout id behind mTripView; 0 until getTripView first builds it.
     */
    private int mTripViewLayoutId;
    private void setupTripTab()
    {
        // Acts only when the map setting no longer matches the built trip view. The view is
        // removed from its parent and dropped so getTripView builds the other one.
        if (mTripView != null && mTripViewLayoutId != getDesiredTripLayoutId())
        {
            ViewGroup vg = (ViewGroup) mTripView.getParent();
            if (vg != null)
                vg.removeView(mTripView);
            mTripView = null;

            Fragment f = mTripTab.getFragment();
            if (f != null)
            {
                // A detached fragment is simply forgotten, and the next selection of the tab
                // instantiates a new one.
                if (f.isDetached())
                {
                    mTripTab.setFragment(null);
                }
                else
                {
                    // An attached, visible fragment is swapped at once for a fresh TripFragment
                    // that will request the new view.
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    f = Fragment.instantiate(this, TripFragment.class.getName());
                    ft.replace(android.R.id.tabcontent, f);
                    mTripTab.setFragment(f);
                    ft.commit();
                }
            }
        }
    }

    private int getDesiredTripLayoutId()
    {
        return UbiSettings.Preferences.showMap() ? R.layout.trip : R.layout.trip_nomap;
    }

    private View mTripView, mTripViewMap, mTripViewNM;
    /**
     * Both the map and no-map layouts are cached, so switching the setting back and forth reuses
     * the earlier inflated view instead of inflating again.
     */
    private View getDesiredTripView()
    {
        View v = null;
        if (UbiSettings.Preferences.showMap())
        {
            if (mTripViewMap == null)
                mTripViewMap = LayoutInflater.from(this).inflate(R.layout.trip, null);
            v = mTripViewMap;
        }
        else
        {
            if (mTripViewNM == null)
                mTripViewNM = LayoutInflater.from(this).inflate(R.layout.trip_nomap, null);
            v = mTripViewNM;
        }
        return v;
    }

    public boolean isRecording()
    {
        // False while the recorder is not yet bound.
        return (getRecorderService() != null ? getRecorderService().isRecording() : false);
    }

    /**
     * {@link CompatTabListener} that creates the fragment if it does not already
     * exist.
     */
    public class InstantiatingTabListener implements CompatTabListener
    {
        private final TabCompatActivity mActivity;
        private final Class<? extends Fragment> mClass;

        public InstantiatingTabListener(TabCompatActivity activity, Class<? extends Fragment> clazz)
        {
            mActivity = activity;
            mClass = clazz;
        }

        @Override
        public void onTabSelected(CompatTab tab, FragmentTransaction ft)
        {
            // Recorded first so isTabSelected and onBackPressed see the new tab.
            mSelectedTab = tab;

            Fragment f = tab.getFragment();
            // The first selection instantiates the fragment and adds it under the tab's tag; later
            // selections reattach the same instance, keeping its state.
            if (f == null)
            {
                f = Fragment.instantiate(mActivity, mClass.getName());
                tab.setFragment(f);
                ft.add(android.R.id.tabcontent, f, tab.getTag());
            }
            else
            {
                ft.attach(f);
            }

            // The fragment saved by onTabUnselected is detached in this same transaction, so only
            // one tab fragment stays attached.
            if (mFragmentToDetach != null)
            {
                ft.detach(mFragmentToDetach);
                mFragmentToDetach = null;
            }

            if (Build.VERSION.SDK_INT < 11)
            {
                if (tab.getTag().equals(mHomeTab.getTag()))
                    mHomeTab.setIcon(R.drawable.home_icon_sel);
                else if (tab.getTag().equals(mTripTab.getTag()))
                    setTripTabIcon(isRecording(), true);
                else if (tab.getTag().equals(mFeedbackTab.getTag()))
                    mFeedbackTab.setIcon(R.drawable.comment_bubbles_sel);
                else if (tab.getTag().equals(mPortalTab.getTag()))
                    mPortalTab.setIcon(R.drawable.globe_sel);
            }
        }

        @Override
        public void onTabUnselected(CompatTab tab, FragmentTransaction ft)
        {
            Fragment f = tab.getFragment();
            if (f != null)
                mFragmentToDetach = f;

            if (Build.VERSION.SDK_INT < 11)
            {
                if (tab.getTag().equals(mHomeTab.getTag()))
                    mHomeTab.setIcon(R.drawable.home_icon);
                else if (tab.getTag().equals(mTripTab.getTag()))
                    setTripTabIcon(isRecording(), false);
                else if (tab.getTag().equals(mFeedbackTab.getTag()))
                    mFeedbackTab.setIcon(R.drawable.comment_bubbles);
                else if (tab.getTag().equals(mPortalTab.getTag()))
                    mPortalTab.setIcon(R.drawable.globe);
            }
        }

        @Override
        public void onTabReselected(CompatTab tab, FragmentTransaction ft)
        {
            // User selected the already selected tab. Do nothing.
        }
    }

    public Pair<View, Boolean> getHomeView()
    {
        boolean needToAdd = false;
        // Inflated once; later calls return the cached view with false so the caller does not add
        // it again.
        if (mHomeView == null)
        {
            mHomeView = LayoutInflater.from(this).inflate(R.layout.home, null);
            needToAdd = true;
        }

        return new Pair<View, Boolean>(mHomeView, needToAdd);
    }

    public Pair<View, Boolean> getTripView()
    {
        boolean needToAdd = false;
        // Rebuilt when none exists yet or the map setting changed. E.g. the map view was built,
        // then the map was turned off, so the ids differ and the no-map view is returned with
        // true.
        if (mTripView == null || mTripViewLayoutId != getDesiredTripLayoutId())
        {
            // Removed from its old parent first, since a view with a parent cannot be added to
            // another container.
            if (mTripView != null)
            {
                ViewGroup vg = (ViewGroup) mTripView.getParent();
                if (vg != null)
                    vg.removeView(mTripView);
            }
            mTripViewLayoutId = getDesiredTripLayoutId();
            mTripView = getDesiredTripView();
            needToAdd = true;
        }

        return new Pair<View, Boolean>(mTripView, needToAdd);
    }

    public Pair<View, Boolean> getFeedbackView()
    {
        boolean needToAdd = false;
        if (mFeedbackView == null)
        {
            mFeedbackView = LayoutInflater.from(this).inflate(R.layout.feedback, null);
            needToAdd = true;
        }

        return new Pair<View, Boolean>(mFeedbackView, needToAdd);
    }

    public Pair<View, Boolean> getPortalView()
    {
        boolean needToAdd = false;
        if (mPortalView == null)
        {
            mPortalView = LayoutInflater.from(this).inflate(R.layout.portal, null);
            needToAdd = true;
        }

        return new Pair<View, Boolean>(mPortalView, needToAdd);
    }

    private View mHomeView, mFeedbackView, mPortalView;

    public void postToHandler(Runnable r)
    {
        // Runs r on the main thread through the handler created in onCreate.
        mHandler.post(r);
    }

    private final BroadcastReceiver mTripReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Updates the trip icon from the broadcast action, using the current selection for the
            // pre-11 drawables.
            if (TripRecorderConstants.ACTION_TRIP_STARTED.equals(intent.getAction()))
                setTripTabIcon(true, isTabSelected(mTripTab));
            else if (TripRecorderConstants.ACTION_TRIP_STOPPED.equals(intent.getAction()))
                setTripTabIcon(false, isTabSelected(mTripTab));
        }
    };
}
