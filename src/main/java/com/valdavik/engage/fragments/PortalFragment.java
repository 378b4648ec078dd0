/*
 * Shows the portal tab as an in-app browser in a WebView reused from MainActivity. It adds back,
 * forward and refresh buttons and a progress bar. Links on the portal host load in place; other
 * links open in an external ACTION_VIEW handler. The login URL with the encoded user id is loaded
 * only when MainActivity's pair flag is true. Back presses step through WebView history first,
 * through IHandlesBackPress.
 */
package com.valdavik.engage.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.valdavik.engage.IHandlesBackPress;
import com.valdavik.engage.MainActivity;
import com.valdavik.engage.UbiSettings;
import com.valdavik.engage.test.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class PortalFragment extends Fragment implements IHandlesBackPress {

    View mView;
    ImageButton mBtnBack;
    ImageButton mBtnForward;
    ImageButton mBtnRefresh;
    WebView mWebPortal;

    /**
     * The listeners and clients are set on every creation. Only the initial login load depends on
     * res.second, so a reused view keeps whatever page it was showing.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        final MainActivity mainActivity = (MainActivity) getActivity();
        Pair<View, Boolean> res = mainActivity.getPortalView();
        mView = res.first;
        mWebPortal = (WebView)mView.findViewById(R.id.webPortal);
        final ProgressBar pbWebLoad = (ProgressBar)mView.findViewById(R.id.pbWebLoad);
        mBtnBack = (ImageButton)mView.findViewById(R.id.btnBack);
        mBtnForward = (ImageButton)mView.findViewById(R.id.btnForward);
        mBtnRefresh = (ImageButton)mView.findViewById(R.id.btnRefresh);

        //buttons to manage web navigation
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without history, a press does nothing.
                if (mWebPortal.canGoBack()) {
                    mWebPortal.goBack();
                }
            }
        });

        mBtnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebPortal.canGoForward()) {
                    mWebPortal.goForward();
                }
            }
        });

        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebPortal.reload();
            }
        });

        mWebPortal.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean retRes = false;

                // Portal-host links load in place by returning false. Other hosts, and links
                // without a host such as mailto:, open in an external ACTION_VIEW handler, and
                // returning true stops the WebView from loading them.
                if (getString(R.string.urlPortalHostname).equals(Uri.parse(url).getHost())) {
                    // same domain (allow it to continue loading)
                    retRes = false;
                } else {
                    // external domain (launch browser to handle it)
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    retRes = true;
                }

                return retRes; //true results in overriding it
            }
        });

        mWebPortal.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Below 100, the bar is shown through the activity's handler and its progress is
                // updated directly. At 100, it is hidden.
                if(newProgress < 100) {
                    // Checking the visibility avoids posting a new runnable on every progress step
                    // once the bar is visible.
                    if (pbWebLoad.getVisibility() != View.VISIBLE) {
                        mainActivity.postToHandler(new Runnable() {
                            @Override
                            public void run() {
                                pbWebLoad.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    pbWebLoad.setProgress(newProgress);
                } else {
                    mainActivity.postToHandler(new Runnable() {
                        @Override
                        public void run() {
                            pbWebLoad.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });

        WebSettings webSettings = mWebPortal.getSettings();
        // JavaScript and zoom apply to every page this WebView loads, including pages reached by
        // portal-host links.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        if (res.second) {
            try {
                // The user id is URL-encoded with the default charset and appended; for example,
                // "a b" becomes "a+b".
                mWebPortal.loadUrl(getString(R.string.urlPortalLogin) + URLEncoder.encode(UbiSettings.Config.getUserId(), Charset.defaultCharset().name()));
            }
            catch(UnsupportedEncodingException ex) {
                // If the charset is not supported, the login page is loaded without a user id.
                mWebPortal.loadUrl(getString(R.string.urlPortalLogin));
            }
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The view is reused on the next creation, so it is removed from its old parent, as in the
        // home tab.
        ViewGroup parentViewGroup = (ViewGroup)mView.getParent();
        if (parentViewGroup != null) {
            parentViewGroup.removeView(mView);
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Returns true only when it stepped back in WebView history; false means the back press
        // was not consumed.
        boolean retRes = false;
        if (mWebPortal.canGoBack()) {
            mWebPortal.goBack();
            retRes = true;
        }

        return retRes;
    }
}
