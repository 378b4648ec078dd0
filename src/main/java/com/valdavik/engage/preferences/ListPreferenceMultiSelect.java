/*
 * Turns a ListPreference into a checklist. Before the dialog opens, the stored string is split
 * into values and each entry whose value is among them is pre-checked. Clicks update a boolean
 * array shared with the dialog. On OK the checked values are joined with the default separator and
 * saved if the change listener allows it.
 */
package com.valdavik.engage.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list preference that lets several entries be chosen. The chosen values are stored as one
 * string, joined by the separator.
 */
public class ListPreferenceMultiSelect extends ListPreference {
	public static final String DEFAULT_SEPARATOR = ";";

	/**
	 * One flag per entry, rebuilt each time the dialog is prepared and read when it closes.
	 */
	private boolean[] mClickedDialogEntryIndices;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListPreferenceMultiSelect(Context context) {
		this(context, null);
	}

	/**
	 * Splits a stored value back into its values; null when nothing is stored. A null separator
	 * means the default one.
	 */
	public static String[] parseStoredValue(String value, String separator) {
		if (value == null || value.length() == 0) {
			return null;
		}
		// Pattern.quote makes split treat the separator as literal text rather than a regex; split
		// also drops trailing empty parts, so "a;b;" gives ["a", "b"].
		return value.split(Pattern.quote(separator == null ? DEFAULT_SEPARATOR : separator));
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();
		List<String> chosen = Arrays.asList(valuesOrEmpty(getValue()));

		mClickedDialogEntryIndices = new boolean[entries.length];
		// Bounded by both arrays, so if there are fewer values than entries the extra entries stay
		// unchecked.
		for (int i = 0; i < entryValues.length && i < entries.length; i++) {
			mClickedDialogEntryIndices[i] = chosen.contains(entryValues[i].toString());
		}

		builder.setMultiChoiceItems(entries, mClickedDialogEntryIndices, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				mClickedDialogEntryIndices[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		CharSequence[] entryValues = getEntryValues();
		if (positiveResult && entryValues != null) {
			List<String> values = new ArrayList<String>();
			for (int i = 0; i < entryValues.length && i < mClickedDialogEntryIndices.length; i++) {
				if (mClickedDialogEntryIndices[i]) {
					values.add(entryValues[i].toString());
				}
			}
			// With the checked values "km" and "nm" this gives "km;nm"; no checked values give the
			// empty string, which parseStoredValue reads back as null.
			String value = join(values);
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}

	private static String[] valuesOrEmpty(String value) {
		String[] values = parseStoredValue(value, null);
		return values == null ? new String[0] : values;
	}

	private static String join(List<String> values) {
		StringBuilder builder = new StringBuilder();
		for (String value : values) {
			if (builder.length() > 0) {
				builder.append(DEFAULT_SEPARATOR);
			}
			builder.append(value);
		}
		return builder.toString();
	}
}
