/*
 * Feedback request: base parameters plus a category id, message, log data and creation time.
 * getJSONObject adds these four to the base keys, and the parcel methods write and read them after
 * the base fields in one order.
 */
package com.valdavik.engage.webapi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.bw.extensions.CalendarExtensions;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class UbiFeedbackParameters extends UbiApiParameters {
	private int mCategoryId;
	private String mMessage;
	private String mLogData;
	private Calendar mCreateTimestamp;
	
	public int getCategoryId() {
		return mCategoryId;
	}
	public void setCategoryId(int category) {
		mCategoryId = category;
	}
	public String getMessage() {
		return mMessage;
	}
	public void setMessage(String message) {
		mMessage = message;
	}
	public String getLogData() {
		return mLogData;
	}
	public void setLogData(String logData) {
		mLogData = logData;
	}
	public Calendar getCreateTimestamp() {
		return mCreateTimestamp;
	}
	public void setCreateTimestamp(Calendar createTimestamp) {
		mCreateTimestamp = createTimestamp;
	}

	/**
	 * The base constructor fills the common ids first, and the creation time is the moment this
	 * object is built.
	 */
	public UbiFeedbackParameters(int categoryId, String message, String logData) {
		super();
		mCreateTimestamp = Calendar.getInstance();
		mCategoryId = categoryId;
		mMessage = message;
		mLogData = logData;
	}
	
	/**
	 * super() first reads the current settings, then readFromParcel overwrites every field with
	 * the parceled values.
	 */
	public UbiFeedbackParameters(Parcel in) {
		super();
		readFromParcel(in);
	}

	
	public JSONObject getJSONObject() throws JSONException {
		JSONObject jsonObj = super.getJSONObject();

		jsonObj.put("CategoryId", mCategoryId);
		jsonObj.put("Message", mMessage);
		jsonObj.put("LogData", mLogData);
		// The key is spelled "Createtimestamp" with a lower-case t, unlike the other keys.
		jsonObj.put("Createtimestamp", CalendarExtensions.toISODateTime(mCreateTimestamp));
		
		return jsonObj;
	}
	
	/**
	 * Order is the base fields, then category, message, log data and timestamp; readFromParcel
	 * reads them back in that order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

        dest.writeInt(mCategoryId);
        dest.writeString(mMessage);
        dest.writeString(mLogData);
        dest.writeSerializable(mCreateTimestamp);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		mCategoryId = in.readInt();
		mMessage = in.readString();
		mLogData = in.readString();
		// The Calendar travels as a Serializable and must be cast back on reading.
		mCreateTimestamp = (Calendar) in.readSerializable();
	}

	public static final Parcelable.Creator<UbiFeedbackParameters> CREATOR =
    	new Parcelable.Creator<UbiFeedbackParameters>() {
	    	public UbiFeedbackParameters createFromParcel(Parcel in) {
	    		return new UbiFeedbackParameters(in);
	    	}
	    	
	    	public UbiFeedbackParameters[] newArray(int size) {
	    		return new UbiFeedbackParameters[size];
	    	}
    };	
}
