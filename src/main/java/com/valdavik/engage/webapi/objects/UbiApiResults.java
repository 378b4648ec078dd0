/*
 * Base response carrying one error message, which is parceled as a single string.
 */
package com.valdavik.engage.webapi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class UbiApiResults implements Parcelable {
	protected String mErrorMsg;

	public String getErrorMsg() {
		return mErrorMsg;
	}

	/**
	 * Returns the value just stored, so a caller can set and use the message in one expression.
	 */
	public String setErrorMsg(String errorMsg) {
		mErrorMsg = errorMsg;
		return mErrorMsg;
	}

	public UbiApiResults() {
	}
	
	public UbiApiResults(String errorMsg) {
		mErrorMsg = errorMsg;
	}
	
	// We don't need something for every API. This is just an example.
	public UbiApiResults(JSONObject jsonObject) {
	}

	/**
	 * Calls readFromParcel by virtual dispatch, so a subclass override also reads its own fields
	 * here.
	 */
	public UbiApiResults(Parcel in) {
		readFromParcel(in);	
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mErrorMsg);
    }

	protected void readFromParcel(Parcel in) {
		mErrorMsg = in.readString();
	}
    
    public static final Parcelable.Creator<UbiApiResults> CREATOR =
    	new Parcelable.Creator<UbiApiResults>() {
	    	public UbiApiResults createFromParcel(Parcel in) {
	    		return new UbiApiResults(in);
	    	}
	    	
	    	public UbiApiResults[] newArray(int size) {
	    		return new UbiApiResults[size];
	    	}
    };	
}
