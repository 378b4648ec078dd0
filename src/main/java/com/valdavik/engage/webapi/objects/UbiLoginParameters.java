/*
 * Login request that adds a password to the base parameters. The user name is stored in the
 * inherited userId and sent as UserId.
 */
package com.valdavik.engage.webapi.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class UbiLoginParameters extends UbiApiParameters {
	protected String password;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public UbiLoginParameters() {
	}
	
	/**
	 * The implicit default super constructor runs first, so the user id it read from settings is
	 * overwritten here.
	 */
	public UbiLoginParameters(String userName, String password) {
		this.setUserId(userName);
		this.password = password;
	}
	
	public JSONObject getJSONObject() throws JSONException {
		JSONObject jsonObj = super.getJSONObject();

		jsonObj.put("Password", password);
		
		return jsonObj;
	}
}
