package com.bw.tabHelper;

import android.support.v4.app.FragmentTransaction;

/**
 * Listener for tab events on tabs with or without the actionbar.
 */
public interface CompatTabListener {

    /**
     * Called when a tab enters the selected state.
     *
     * @param tab The tab that was selected
     * @param ft A {@link android.support.v4.app.FragmentTransaction} for queuing fragment operations to execute
     */
    void onTabSelected(CompatTab tab, FragmentTransaction ft);

    /**
     * Called when a tab exits the selected state.
     *
     * @param tab The tab that was unselected
     * @param ft A {@link android.support.v4.app.FragmentTransaction} for queuing fragment operations to execute
     *
     */
    void onTabUnselected(CompatTab tab, FragmentTransaction ft);

    /**
     * Called when a tab that is already selected is chosen again by the user.
     *
     * @param tab The tab that was reselected.
     * @param ft A {@link android.support.v4.app.FragmentTransaction} for queuing fragment operations to execute
     */
    void onTabReselected(CompatTab tab, FragmentTransaction ft);

}
