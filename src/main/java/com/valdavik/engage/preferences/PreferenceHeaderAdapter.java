/*
 * Supplies the rows of a settings header list and sorts each header into one of three view types:
 * category title, plain header, or header with a switch. getView inflates the layout for that type
 * and fills in the title and summary. For switch rows it hands the switch widget to the enabler
 * registered under the header's id. resume and pause forward to every enabler in the table.
 */
package com.valdavik.engage.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.PreferenceActivity;
import android.preference.PreferenceActivity.Header;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valdavik.engage.test.R;

import java.util.Hashtable;
import java.util.List;

/**
 * The settings header list. A header with no id, fragment or intent is a category title; a header
 * with an enabler shows a switch bound to it.
 */
@TargetApi(11)
public class PreferenceHeaderAdapter extends ArrayAdapter<Header> {
	private static final int HEADER_TYPE_CATEGORY = 0;
	private static final int HEADER_TYPE_NORMAL = 1;
	private static final int HEADER_TYPE_SWITCH = 2;

	private final LayoutInflater mInflater;
	private final Hashtable<Long, IPreferenceHeaderCompoundEnabler> mEnablers;

	public PreferenceHeaderAdapter(Context context, List<Header> objects,
			Hashtable<Long, IPreferenceHeaderCompoundEnabler> enablers) {
		// Resource 0 because getView inflates its own layouts.
		super(context, 0, objects);
		mInflater = LayoutInflater.from(context);
		mEnablers = enablers;
	}

	private int getHeaderType(Header header) {
		if (header.fragment == null && header.intent == null
				&& header.id == PreferenceActivity.HEADER_ID_UNDEFINED) {
			return HEADER_TYPE_CATEGORY;
		}
		return mEnablers.containsKey(header.id) ? HEADER_TYPE_SWITCH : HEADER_TYPE_NORMAL;
	}

	@Override
	public int getItemViewType(int position) {
		return getHeaderType(getItem(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False so the list asks isEnabled for each row, which lets category titles be
		// unclickable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != HEADER_TYPE_CATEGORY;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three type constants so recycled views are only handed back to rows of
		// the same type.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Header header = getItem(position);
		int headerType = getHeaderType(header);
		View view = convertView;

		// A recycled view already has the layout for this type, since the list groups recycling by
		// getItemViewType.
		if (view == null) {
			int layout = headerType == HEADER_TYPE_CATEGORY ? R.layout.preference_category
					: headerType == HEADER_TYPE_SWITCH ? R.layout.preference_header_switch_item
					: R.layout.preference_header_item;
			view = mInflater.inflate(layout, parent, false);
		}

		((TextView) view.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));
		if (headerType != HEADER_TYPE_CATEGORY) {
			CharSequence summary = header.getSummary(getContext().getResources());
			TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
			summaryView.setText(summary);
			// Collapsed when the header has no summary, so the row does not reserve an empty
			// summary line.
			summaryView.setVisibility(summary == null ? View.GONE : View.VISIBLE);
		}
		if (headerType == HEADER_TYPE_SWITCH) {
			// Bound on every call, so a recycled switch row is tied to the enabler of the header
			// it now shows.
			mEnablers.get(header.id).setSwitch((CompoundButton) view.findViewById(R.id.switchWidget));
		}
		return view;
	}

	public void resume() {
		for (IPreferenceHeaderCompoundEnabler enabler : mEnablers.values()) {
			enabler.resume();
		}
	}

	public void pause() {
		for (IPreferenceHeaderCompoundEnabler enabler : mEnablers.values()) {
			enabler.pause();
		}
	}
}
