/*
 * Wraps one action-bar tab and turns its framework tab events into calls on the CompatTabListener
 * given through setTabListener. Each call gets a fresh transaction from the activity's support
 * fragment manager, committed only if the listener queued work. The tab's text and icon live on
 * mTab; the fragment is only stored here for the listener to use.
 */
package com.bw.tabHelper;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * A CompatTab on an action bar tab. Tab events are handed to the CompatTabListener with a
 * support FragmentTransaction, committed when the listener queued anything.
 */
@TargetApi(11)
public class CompatTabHoneycomb extends CompatTab implements ActionBar.TabListener {

    private final ActionBar.Tab mTab;
    private CompatTabListener mCallback;
    private Fragment mFragment;

    protected CompatTabHoneycomb(FragmentActivity activity, String tag) {
        super(activity, tag);
        // The activity must have an action bar when the tab is made; a null getActionBar() would
        // fail here.
        mTab = activity.getActionBar().newTab();
    }

    @Override
    public CompatTab setText(int resId) {
        mTab.setText(resId);
        return this;
    }

    @Override
    public CharSequence getText() {
        return mTab.getText();
    }

    @Override
    public CompatTab setIcon(int resId) {
        mTab.setIcon(resId);
        return this;
    }

    @Override
    public Drawable getIcon() {
        return mTab.getIcon();
    }

    @Override
    public void removeIcon() {
        mTab.setIcon(null);
    }

    @Override
    public CompatTab setTabListener(CompatTabListener listener) {
        mCallback = listener;
        // The action bar calls this object rather than the listener, so each event can be given a
        // support transaction. Before this call mTab has no tab listener at all, so tab events
        // reach no listener.
        mTab.setTabListener(this);
        return this;
    }

    @Override
    public Object getTab() {
        return mTab;
    }

    @Override
    public CompatTab setFragment(Fragment fragment) {
        mFragment = fragment;
        return this;
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public CompatTabListener getCallback() {
        return mCallback;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
        // The framework transaction passed in is not used, because the fragments here are support
        // fragments.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        mCallback.onTabSelected(this, ft);
        commitIfQueued(ft);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        mCallback.onTabUnselected(this, ft);
        commitIfQueued(ft);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        mCallback.onTabReselected(this, ft);
        commitIfQueued(ft);
    }

    private static void commitIfQueued(FragmentTransaction ft) {
        // An empty transaction is dropped rather than committed, so events the listener ignores
        // cause no fragment work.
        if (!ft.isEmpty()) {
            ft.commit();
        }
    }
}
