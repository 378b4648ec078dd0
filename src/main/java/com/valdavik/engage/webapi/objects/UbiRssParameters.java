/*
 * Request parameters for fetching a feed: a hash, a feed type and an optional time-zone offset are
 * added to the base JSON. RSSTypes maps each constant to the text the server uses, and fromString
 * reverses that mapping.
 */
package com.valdavik.engage.webapi.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class UbiRssParameters extends UbiApiParameters {

	public enum RSSTypes {
		USER("UserRss"),
		USER_SCORE("UserScore"),
		ABOUT("About"),
		FAQ("FAQ");

		private final String text;

		RSSTypes(String s) {
			text = s;
		}

		public String toString() {
			return text;
		}

		/**
		 * Matches case-insensitively against the wire text, not the constant name. So "userrss"
		 * gives USER while "USER" gives null, and null input also gives null.
		 */
		public static RSSTypes fromString(String text) {
			if (text != null) {
				for (RSSTypes b : RSSTypes.values()) {
					if (text.equalsIgnoreCase(b.text)) {
						return b;
					}
				}
			}
			return null;
		}
	}

	protected String rssHash;
	public String getRssHash() { return rssHash; }

	public void setRssHash(String rssHash) { this.rssHash = rssHash; }

	protected RSSTypes rssType;
	public RSSTypes getRssType() {
		return rssType;
	}

	public void setRssType(RSSTypes rssType) { this.rssType = rssType; }

	protected Integer timeZoneOffset;
	public Integer getTimeZoneOffset() { return timeZoneOffset; }

	public void setTimeZoneOffset(Integer timeZoneOffset) { this.timeZoneOffset = timeZoneOffset; }

	public UbiRssParameters() {
	}

	public UbiRssParameters(String rssHash, RSSTypes rssType) {

		this();
		this.rssHash = rssHash;
		this.rssType = rssType;
	}

	public UbiRssParameters(String rssHash, RSSTypes rssType, Integer timeZoneOffset) {

		this(rssHash, rssType);
		this.timeZoneOffset = timeZoneOffset;
	}

	@Override
	public JSONObject getJSONObject() throws JSONException {

		JSONObject jsonObj = super.getJSONObject();

		jsonObj.put("RssHash", this.rssHash);
		// rssType must be set before this is called, because its toString text is what gets sent.
		// A null timeZoneOffset drops that key from the body.
		jsonObj.put("RssType", this.rssType.toString());
		jsonObj.put("TimeZoneOffset", this.timeZoneOffset);

		return jsonObj;
	}
}
