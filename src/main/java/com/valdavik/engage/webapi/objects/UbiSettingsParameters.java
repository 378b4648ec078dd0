package com.valdavik.engage.webapi.objects;

import com.valdavik.engage.UbiSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings request; carries the stored settings version so the server can answer 304 when it is
 * current.
 */
public class UbiSettingsParameters extends UbiApiParameters {

	protected int settingsVersion;

	public UbiSettingsParameters() {
		settingsVersion = UbiSettings.Config.getVersion();
	}

	@Override
	public JSONObject getJSONObject() throws JSONException {
		JSONObject jsonObj = super.getJSONObject();

		jsonObj.put("SettingsVersion", settingsVersion);

		return jsonObj;
	}
}
