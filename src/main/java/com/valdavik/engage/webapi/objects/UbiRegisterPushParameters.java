/*
 * Builds the request body for registering or unregistering a push id, adding its four fields to
 * the JSON produced by the base parameters. Each constructor delegates to a shorter one and then
 * sets one more field, so every path starts from the defaults: not unregistering and a network id
 * of 2.
 */
package com.valdavik.engage.webapi.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class UbiRegisterPushParameters extends UbiApiParameters {

	protected String mPushId;
	protected boolean mUnRegister;
	protected int mNetworkId = 2;
	protected Long mRegistrationId;  // may be null

	public String getPushId() {
		return this.mPushId;
	}

	public void setPushId(String pushId) {
		this.mPushId = pushId;
	}

	public boolean isUnRegister() { return this.mUnRegister; }

	public void setUnRegister(boolean unRegister) {
		this.mUnRegister = unRegister;
	}

	public int getNetworkId() { return this.mNetworkId; }

	public void setNetworkId(int networkId) { this.mNetworkId = networkId; }

	public Long getRegistrationId() { return this.mRegistrationId; }

	public void setRegistrationId(Long registrationId) {
		this.mRegistrationId = registrationId;
	}

	public UbiRegisterPushParameters() {
	}

	public UbiRegisterPushParameters(String pushId) {

		this();
		this.mPushId = pushId;
	}

	public UbiRegisterPushParameters(String PushId, Long registrationId) {

		this(PushId);
		this.mRegistrationId = registrationId;
	}

	/**
	 * Goes through the two-argument constructor, so the push id and registration id are set before
	 * the unregister flag.
	 */
	public UbiRegisterPushParameters(String PushId, Long registrationId, boolean unRegister) {

		this(PushId, registrationId);
		this.mUnRegister = unRegister;
	}

	public UbiRegisterPushParameters(String PushId, boolean unRegister) {

		this(PushId);
		this.mUnRegister = unRegister;
	}

	@Override
	public JSONObject getJSONObject() throws JSONException {

		JSONObject jsonObj = super.getJSONObject();

		// In Android's org.json, put with a null value removes the key. A null push id or
		// registration id is therefore left out of the body rather than sent as JSON null.
		jsonObj.put("PushId", this.mPushId);
		jsonObj.put("UnRegister", this.mUnRegister);
		jsonObj.put("NetworkId", this.mNetworkId);
		jsonObj.put("RegistrationId", this.mRegistrationId);

		return jsonObj;
	}
}
