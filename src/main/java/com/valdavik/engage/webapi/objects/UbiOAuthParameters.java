/*
 * OAuth login request. It adds an OAuth id, token, provider, protocol and token request and expiry
 * times to the login parameters. The constructors chain through the two-argument one, and the
 * password is left unset. getJSONObject adds the OAuth fields after the base and password keys.
 */
package com.valdavik.engage.webapi.objects;

import com.bw.extensions.CalendarExtensions;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class UbiOAuthParameters extends UbiLoginParameters {
	protected String oAuthId;
	protected String token;
	protected String provider;
	protected String protocol;
	protected Calendar tokenRequestDateTime;
	/**
	 * The field name stands as spelled; its JSON key is spelled TokenExpirationDateTime.
	 */
	protected Calendar tokenExpireationDateTime;
	
	public String getOAuthId() {
		return oAuthId;
	}
	public void setOAuthId(String oAuthId) {
		this.oAuthId = oAuthId;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getProvider() {
		return provider;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public Calendar getTokenRequestDateTime() {
		return tokenRequestDateTime;
	}
	public void setTokenRequestDateTime(Calendar tokenRequestDateTime) {
		this.tokenRequestDateTime = tokenRequestDateTime;
	}
	public Calendar getTokenExpireationDateTime() {
		return tokenExpireationDateTime;
	}
	public void setTokenExpireationDateTime(Calendar tokenExpireationDateTime) {
		this.tokenExpireationDateTime = tokenExpireationDateTime;
	}
	
	public UbiOAuthParameters() {
		super();
	}
	
	/**
	 * The other constructors chain into this one, so each sets the id and token first, then the
	 * base fields, and the password stays null.
	 */
	public UbiOAuthParameters(String oAuthId, String token) {
		super();
		this.oAuthId = oAuthId;
		this.token = token;
	}
	
	public UbiOAuthParameters(String oAuthId, String token, Calendar tokenRequestDateTime, 
			Calendar tokenExpirationDateTime ) {
		this(oAuthId, token);
		
		this.tokenRequestDateTime = tokenRequestDateTime;
		this.tokenExpireationDateTime = tokenExpirationDateTime;
	}
	
	public UbiOAuthParameters(String oAuthId, String token, String provider, String protocol) {
		this(oAuthId, token);
		this.provider = provider;
		this.protocol = protocol;
	}
	
	/**
	 * Chains to the four-argument timestamp constructor, which chains to the two-argument one,
	 * then sets provider and protocol.
	 */
	public UbiOAuthParameters(String oAuthId, String token, Calendar tokenRequestDateTime, 
			Calendar tokenExpirationDateTime, String provider, String protocol) {
		this(oAuthId, token, tokenRequestDateTime, tokenExpirationDateTime);
		this.provider = provider;
		this.protocol = protocol;
	}
	
	/**
	 * The time keys are added only when their Calendar is set. A null provider or protocol is also
	 * left out, since org.json drops null values.
	 */
	public JSONObject getJSONObject() throws JSONException {
		JSONObject jsonObj = super.getJSONObject();

		jsonObj.put("OAuthId", oAuthId);
		jsonObj.put("Token", token);
		if (tokenRequestDateTime != null) {
			jsonObj.put("TokenRequestDateTime", CalendarExtensions.toISODateTime(tokenRequestDateTime));
		}
		if (tokenExpireationDateTime != null) {
			jsonObj.put("TokenExpirationDateTime", CalendarExtensions.toISODateTime(tokenExpireationDateTime));
		}
		jsonObj.put("Provider", provider);
		jsonObj.put("Protocol", protocol);

		return jsonObj;
	}
}
