/*
 * Login response adding a user id to the base error message. It is filled either from the server's
 * JSON or from a parcel.
 */
package com.valdavik.engage.webapi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UbiLoginResults extends UbiApiResults {
	private final static String sIdKey = "UserId";
	private final static String sMsgKey = "ErrorMsg";
	protected String userId;
	
	public String getUserId() {
		return userId;
	}
	public String setUserid(String userId) {
		this.userId = userId;
		return userId;
	}
	
	public UbiLoginResults() {
		super();
	}

	public UbiLoginResults(String errorMessage) {
		super(errorMessage);
	}
	
	/**
	 * isNull is true for a missing key or a JSON null, so either leaves that field null.
	 */
	public UbiLoginResults(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		
		if (!jsonObject.isNull(sIdKey)) {
			userId = jsonObject.getString(sIdKey);
		}

		if (!jsonObject.isNull(sMsgKey)) {
			mErrorMsg = jsonObject.getString(sMsgKey);
		}
	}
	
	/**
	 * The base constructor calls the overridden readFromParcel, so userId is read there. userId
	 * has no field initializer, so it is not reset afterwards.
	 */
	public UbiLoginResults(Parcel in) {
		super(in);
	}
	
    /**
     * userId is written after the base error message, matching the read order in readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    	super.writeToParcel(parcel, flags);
        parcel.writeString(userId);
    }
    
	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		userId = in.readString();
	}

	public static final Parcelable.Creator<UbiLoginResults> CREATOR =
    	new Parcelable.Creator<UbiLoginResults>() {
	    	public UbiLoginResults createFromParcel(Parcel in) {
	    		return new UbiLoginResults(in);
	    	}
	    	
	    	public UbiLoginResults[] newArray(int size) {
	    		return new UbiLoginResults[size];
	    	}
    };
}
