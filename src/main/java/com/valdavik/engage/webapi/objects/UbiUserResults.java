/*
 * Parses a user profile response: an optional score and display name are read from JSON after the
 * base fields and carried across a Parcel. The score is boxed so that absent and zero stay
 * distinct, and it travels through the Parcel as text.
 */
package com.valdavik.engage.webapi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UbiUserResults extends UbiApiResults {

	private static final String sScoreKey = "Score";
	private static final String sNameKey = "DisplayName";

	protected Integer score;

	public Integer getScore() {
		return score;
	}

	public void setScore(Integer score) {
		this.score = score;
	}

	protected String displayName;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public UbiUserResults() {
	}

	public UbiUserResults(String errorMessage) {
		super(errorMessage);
	}

	public UbiUserResults(JSONObject jsonObject) throws JSONException {

		super(jsonObject);

		// isNull covers both a missing key and JSON null, leaving the field null. getInt also
		// accepts a numeric string.
		if (!jsonObject.isNull(sScoreKey)) {
			this.score = jsonObject.getInt(sScoreKey);
		}

		if (!jsonObject.isNull(sNameKey)) {
			this.displayName = jsonObject.getString(sNameKey);
		}
	}


	/********************************************************
	 * Parcelable Implementation
	 ********************************************************/

	public static final Parcelable.Creator<UbiUserResults> CREATOR = new Parcelable.Creator<UbiUserResults>() {
		@Override
		public UbiUserResults createFromParcel(Parcel in) {
			return new UbiUserResults(in);
		}

		@Override
		public UbiUserResults[] newArray(int size) {
			return new UbiUserResults[size];
		}
	};

	public UbiUserResults(Parcel in) {

		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		super.writeToParcel(dest, flags);

		// The score is written as its decimal string so that null survives the trip; for 42 the
		// parcel holds "42". The order must stay score, then name, to match readFromParcel.
		dest.writeString(this.score == null ? null : this.score.toString());
		dest.writeString(this.displayName);
	}

	@Override
	protected void readFromParcel(Parcel in) {

		super.readFromParcel(in);

		String temp = in.readString();
		// A null string restores a null score rather than zero, and Integer.valueOf("42") gives
		// back 42.
		this.score = temp == null ? null : Integer.valueOf(temp);

		this.displayName = in.readString();
	}
}
