package com.bw.tabHelper;

import android.support.v4.app.FragmentActivity;

/**
 * A FragmentActivity that keeps one TabHelper for its tabs.
 */
public class TabCompatActivity extends FragmentActivity {

    private TabHelper mTabHelper;

    public TabHelper getTabHelper() {
        if (mTabHelper == null) {
            mTabHelper = new TabHelper(this);
        }
        return mTabHelper;
    }
}
