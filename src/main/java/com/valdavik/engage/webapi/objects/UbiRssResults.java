/*
 * Parses a feed response: optional feed text, hash and format are read from JSON after the base
 * fields, and the same three are carried across a Parcel. RSSFormats holds the server's text for
 * each format. Both the JSON path and the Parcel path store the format as that text and turn it
 * back with fromString, so a format the enum does not know becomes null rather than causing a
 * failure.
 */
package com.valdavik.engage.webapi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UbiRssResults extends UbiApiResults {

	public enum RSSFormats {
		XML("Xml"),
		HTML("Html"),
		JSON("JSON");

		private final String text;

		RSSFormats(String s) {
			text = s;
		}

		public String toString() {
			return text;
		}

		/**
		 * Compares case-insensitively with each constant's text, so "xml", "XML" and "Xml" all
		 * give XML. No match, or null input, gives null.
		 */
		public static RSSFormats fromString(String text) {
			if (text != null) {
				for (RSSFormats b : RSSFormats.values()) {
					if (text.equalsIgnoreCase(b.text)) {
						return b;
					}
				}
			}
			return null;
		}
	}


	private static final String sFeedKey = "RssFeed";
	private static final String sHashKey = "RssHash";
	private static final String sFormatKey = "RssFormat";

	protected String mRssFeed;

	public String getRssHash() {
		return mRssHash;
	}

	public void setRssHash(String rssHash) {
		this.mRssHash = rssHash;
	}

	protected String mRssHash;

	public String getRssFeed() {
		return mRssFeed;
	}

	public void setRssFeed(String rssFeed) {
		this.mRssFeed = rssFeed;
	}

	public RSSFormats getRssFormat() {
		return mRssFormat;
	}

	public void setRssFormat(RSSFormats rssFormat) {
		this.mRssFormat = rssFormat;
	}

	protected RSSFormats mRssFormat;

	public UbiRssResults() {
	}

	public UbiRssResults(String errorMessage) {
		super(errorMessage);
	}

	public UbiRssResults(JSONObject jsonObject) throws JSONException {

		super(jsonObject);

		// isNull is true both when the key is missing and when it holds JSON null. In either case
		// the field stays null instead of getString throwing.
		if (!jsonObject.isNull(sFeedKey)) {
			this.mRssFeed = jsonObject.getString(sFeedKey);
		}

		if (!jsonObject.isNull(sHashKey)) {
			this.mRssHash = jsonObject.getString(sHashKey);
		}

		if (!jsonObject.isNull(sFormatKey)) {
			// An unrecognised format string leaves mRssFormat null rather than raising an error.
			this.mRssFormat = RSSFormats.fromString(jsonObject.getString(sFormatKey));
		}

	}


	/********************************************************
	 * Parcelable Implementation
	 ********************************************************/

	public static final Parcelable.Creator<UbiRssResults> CREATOR = new Parcelable.Creator<UbiRssResults>() {
		@Override
		public UbiRssResults createFromParcel(Parcel in) {
			return new UbiRssResults(in);
		}

		@Override
		public UbiRssResults[] newArray(int size) {
			return new UbiRssResults[size];
		}
	};

	public UbiRssResults(Parcel in) {

		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		super.writeToParcel(dest, flags);

		// The order must match readFromParcel: feed, hash, then format text. writeString keeps
		// nulls, and a null format is written as a null string.
		dest.writeString(this.mRssFeed);
		dest.writeString(this.mRssHash);
		dest.writeString(this.mRssFormat == null ? null
				: this.mRssFormat.toString());
	}

	@Override
	protected void readFromParcel(Parcel in) {

		super.readFromParcel(in);

		this.mRssFeed = in.readString();
		this.mRssHash = in.readString();
		// fromString(null) returns null, so a format written as null comes back as null.
		this.mRssFormat = RSSFormats.fromString(in.readString());
	}
}
