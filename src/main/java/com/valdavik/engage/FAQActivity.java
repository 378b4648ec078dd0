/*
 * Shows FAQItemsFragment in fragment_container. When an item is picked, it swaps in
 * FAQDetailsFragment with the answer carried under ARG_DETAILS.
 */
package com.valdavik.engage;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.valdavik.engage.fragments.FAQDetailsFragment;
import com.valdavik.engage.fragments.FAQItemsFragment;
import com.valdavik.engage.test.R;

/**
 * Lists the FAQ questions; a tapped question shows its answer, and back returns to the list.
 */
public class FAQActivity extends UbiBaseSupportFragmentActivity implements FAQItemsFragment.OnFAQItemSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq);

		// Runs only on a fresh start. After recreation the fragment manager restores the fragment
		// already there, and adding again would stack a second list.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new FAQItemsFragment()).commit();
		}
	}

	@Override
	public void onFAQItemSelected(String answer) {
		FAQDetailsFragment details = new FAQDetailsFragment();
		Bundle args = new Bundle();
		args.putString(FAQDetailsFragment.ARG_DETAILS, answer);
		details.setArguments(args);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, details);
		// Recording the replace lets back undo it, which puts the list back.
		transaction.addToBackStack(null);
		transaction.commit();
	}
}
