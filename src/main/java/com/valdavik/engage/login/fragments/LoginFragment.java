package com.valdavik.engage.login.fragments;

import android.support.v4.app.Fragment;

import com.bw.api.ApiAdapterFactory;

public class LoginFragment extends Fragment {
	/**
	 * Enables the home button in the action bar when started.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		ApiAdapterFactory.getApiAdapter().setDisplayHomeAsUpEnabled(getActivity(), true);
	}
}
