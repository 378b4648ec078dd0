package com.valdavik.engage.webapi.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One setting from the server: a key, its value as text, and the type to store it as.
 */
public class UbiSetting {
	private static final String sKeyKey = "Key";
	private static final String sValueKey = "Value";
	private static final String sValueTypeKey = "ValueType";

	protected String key;
	protected String value;
	protected String valueType;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getValueType() {
		return valueType;
	}

	/**
	 * Key and value type are required; a missing or JSON-null value stays null.
	 */
	public UbiSetting(JSONObject jsonObject) throws JSONException {
		key = jsonObject.getString(sKeyKey);
		valueType = jsonObject.getString(sValueTypeKey);
		if (!jsonObject.isNull(sValueKey)) {
			value = jsonObject.getString(sValueKey);
		}
	}
}
