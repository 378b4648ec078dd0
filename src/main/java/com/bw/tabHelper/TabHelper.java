package com.bw.tabHelper;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

/**
 * Creates and holds the tabs of an activity on its action bar.
 */
@TargetApi(11)
public class TabHelper {

    protected final FragmentActivity mActivity;

    protected TabHelper(FragmentActivity activity) {
        mActivity = activity;
    }

    public CompatTab newTab(String tag) {
        return new CompatTabHoneycomb(mActivity, tag);
    }

    /** Adds the tab to the action bar, switching the bar to tab navigation on the first one. */
    public void addTab(CompatTab tab) {
        ActionBar actionBar = mActivity.getActionBar();
        if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }
        actionBar.addTab((ActionBar.Tab) tab.getTab());
    }

    public void setSelectedTab(int position) {
        mActivity.getActionBar().setSelectedNavigationItem(position);
    }
}
