/*
 * Base request payload with install id, user id, phone id and app build number. The default
 * constructor reads these from UbiSettings.Config and UbiApplication, getJSONObject turns them
 * into a JSON object, and the Parcelable methods copy them in a fixed order. Subclasses extend
 * getJSONObject and the parcel methods by calling the base version first, so base fields always
 * come first.
 */
package com.valdavik.engage.webapi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdavik.engage.UbiApplication;
import com.valdavik.engage.UbiSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class UbiApiParameters implements Parcelable {
	protected String installId;
	protected String userId;
	protected String phoneId;
	protected int appBuild;
	
	public String getInstallId() {
		return installId;
	}
	public void setInstallId(String installId) {
		this.installId = installId;
	}
	public String getPhoneId() {
		return phoneId;
	}
	public void setPhoneId(String phoneId) {
		this.phoneId = phoneId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public int getAppBuild() {
		return appBuild;
	}
	public void setAppBuild(int appBuild) {
		this.appBuild = appBuild;
	}

	/**
	 * Captures the settings as they are at construction; later changes to the settings are not
	 * seen.
	 */
	public UbiApiParameters() {
		installId = UbiSettings.Config.getInstallId();
		userId = UbiSettings.Config.getUserId();
		phoneId = UbiApplication.getAndroidId();
		appBuild = UbiApplication.getAppVersionCode();
	}

	public UbiApiParameters(Parcel in) {
		readFromParcel(in);	
	}

	/**
	 * org.json drops a key whose value is null, so a null id leaves its key out rather than
	 * sending null.
	 */
	public JSONObject getJSONObject() throws JSONException {
		JSONObject jsonObj = new JSONObject();

		jsonObj.put("InstallId", installId);
		jsonObj.put("UserId", userId);
		jsonObj.put("PhoneId", phoneId);
		jsonObj.put("AppBuild", appBuild);
		
		return jsonObj;
	}
	
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(installId);
        parcel.writeString(userId);
        parcel.writeString(phoneId);
        parcel.writeInt(appBuild);
    }

	protected void readFromParcel(Parcel in) {
		installId = in.readString();
		userId = in.readString();
		phoneId = in.readString();
		appBuild = in.readInt();
	}
    
    /**
     * Builds a base-class instance only; each subclass declares its own CREATOR to rebuild its
     * extra fields.
     */
    public static final Parcelable.Creator<UbiApiParameters> CREATOR =
    	new Parcelable.Creator<UbiApiParameters>() {
	    	public UbiApiParameters createFromParcel(Parcel in) {
	    		return new UbiApiParameters(in);
	    	}
	    	
	    	public UbiApiParameters[] newArray(int size) {
	    		return new UbiApiParameters[size];
	    	}
    };	
}
