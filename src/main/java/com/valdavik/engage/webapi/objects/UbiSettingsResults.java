/*
 * Parses the settings response: a version number plus two arrays, Settings and Preferences, whose
 * elements each become a UbiSetting. All three keys are read with getters that throw when the key
 * is missing, so none of them is optional.
 */
package com.valdavik.engage.webapi.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UbiSettingsResults extends UbiApiResults {

	protected int settingsVersion;

	public int getSettingsVersion() {
		return settingsVersion;
	}

	public void setSettingsVersion(int settingsVersion) {
		this.settingsVersion = settingsVersion;
	}

	protected ArrayList<UbiSetting> settings;

	public ArrayList<UbiSetting> getSettings() {
		return settings;
	}

	public void setSettings(ArrayList<UbiSetting> settings) {
		this.settings = settings;
	}

	protected ArrayList<UbiSetting> preferences;

	public ArrayList<UbiSetting> getPreferences() {
		return preferences;
	}

	public void setPreferences(ArrayList<UbiSetting> preferences) {
		this.preferences = preferences;
	}

	public UbiSettingsResults() {
	}

	public UbiSettingsResults(String errorMessage) {
		super(errorMessage);
	}

	public UbiSettingsResults(JSONObject jsonObject) throws JSONException {

		super(jsonObject);

		// Both lists are created before parsing, so an empty array in the response leaves an empty
		// list rather than null.
		this.settings = new ArrayList<UbiSetting>();
		this.preferences = new ArrayList<UbiSetting>();

		// getInt, getJSONArray and getJSONObject throw JSONException if a key is missing or an
		// element is not an object, which ends the whole parse.
		this.settingsVersion = jsonObject.getInt("SettingsVersion");

		JSONArray items = jsonObject.getJSONArray("Settings");

		for (int i = 0; i < items.length(); i++) {

			this.settings.add(new UbiSetting(items.getJSONObject(i)));
		}

		// Reuses items for the second array. Settings and preferences keep the same index order as
		// in the response.
		items = jsonObject.getJSONArray("Preferences");

		for (int i = 0; i < items.length(); i++) {

			this.preferences.add(new UbiSetting(items.getJSONObject(i)));
		}
	}
}
