package com.bw.tabHelper;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/** Class for creating Tabs with or without the actionbar.
 */
public abstract class CompatTab {

    final FragmentActivity mActivity;
    final String mTag;

    protected CompatTab(FragmentActivity activity, String tag) {
        mActivity = activity;
        mTag = tag;
    }

    /** Add string id so the tab can show text */
    public abstract CompatTab setText(int resId);

    /** Returns the text shown on the tab */
    public abstract CharSequence getText();

    /** Add resource id for the icon */
    public abstract CompatTab setIcon(int resId);

    /** Returns the icon drawable */
    public abstract Drawable getIcon();

    /** Remove the icon drawable for the icon */
    public abstract void removeIcon();

    /** Set tab listener, implementation differs between actionbar and non actionbar */
    public abstract CompatTab setTabListener(CompatTabListener listener);

    /** Returns the tab */
    public abstract Object getTab();

    /** Add a fragment that will show up when the tab is clicked */
    public abstract CompatTab setFragment(Fragment fragment);

    /** Returns the fragment */
    public abstract Fragment getFragment();

    /** get the CompatTabListener interface */
    public abstract CompatTabListener getCallback();

    /** Returns the tag */
    public String getTag() {
        return mTag;
    }
}
