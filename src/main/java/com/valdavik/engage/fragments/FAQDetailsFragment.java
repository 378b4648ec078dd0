package com.valdavik.engage.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valdavik.engage.test.R;

public class FAQDetailsFragment extends Fragment {
    public static final String ARG_DETAILS = "details";
    private String mCurrentDetails;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    							 Bundle savedInstanceState) {
    	if (savedInstanceState != null) {
            mCurrentDetails = savedInstanceState.getString(ARG_DETAILS);
    	}
    	
    	return inflater.inflate(R.layout.faq_details, container, false);
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // During startup, check if arguments are passed to the fragment.
        Bundle args = getArguments();
        if (args != null) {
            // Set article based on argument passed in
            updateFAQDetails(args.getString(ARG_DETAILS));
        } else if (mCurrentDetails != null) {
            // Set article based on saved instance state defined during onCreateView
            updateFAQDetails(mCurrentDetails);
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // Save the current FAQDetails selection in case we need to recreate the fragment
        outState.putString(ARG_DETAILS, mCurrentDetails);
    }
	
	public void updateFAQDetails(String details) {
        WebView webView = (WebView) getActivity().findViewById(R.id.webFAQDetails);
        webView.loadDataWithBaseURL("faq://item/", details, "text/html", null, null);
	}

}
