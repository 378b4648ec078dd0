package com.valdavik.engage.login.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bw.api.ApiAdapterFactory;
import com.valdavik.engage.test.R;

/**
 * Presents options for the user to choose who they are.
 *
 */
public class LoginTypeFragment extends Fragment {
	private OnLoginTypeSelectedListener mCallback;
	
	// Container Activity must implement this interface
	public interface OnLoginTypeSelectedListener {
		public void onLoginTypeSelected(int type);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnLoginTypeSelectedListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnLoginTypeSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.customer_type, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		ApiAdapterFactory.getApiAdapter().setDisplayHomeAsUpEnabled(getActivity(), false);
		
		Button farmersButton = (Button)getView().findViewById(R.id.btnFarmers);
		farmersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onLoginTypeSelected(0);
			}
		});
		
		Button nonFarmersButton = (Button)getView().findViewById(R.id.btnNonFarmers);
		nonFarmersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onLoginTypeSelected(1);
			}
		});
	}
}
