/*
 * Holds a public key as exponent and modulus byte arrays from a web API response. It can be built
 * directly, from an error message, from a JSON response or from a Parcel. The JSON constructor
 * lets the base class read the shared fields first, then Base64-decodes the two key parts.
 * writeToParcel and readFromParcel append the two arrays after the base fields, in the same order.
 */
package com.valdavik.engage.webapi.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class UbiPublicKeyResults extends UbiApiResults {

	protected byte[] exponent;
	public byte[] getModulus() {
		return modulus;
	}

	/**
	 * Returns the array it was given, so the assignment can be used inline.
	 */
	public byte[] setModulus(byte[] modulus) {
		this.modulus = modulus;
		return modulus;
	}

	protected byte[] modulus;

	public byte[] getExponent() {
		return exponent;
	}

	public byte[] setExponent(byte[] exponent) {
		this.exponent = exponent;
		return exponent;
	}

	public UbiPublicKeyResults() {

	}

	public UbiPublicKeyResults(String errorMsg) {

		super(errorMsg);
	}

	/**
	 * Neither array is copied; the object keeps the caller's references.
	 */
	public UbiPublicKeyResults(byte[] exponent, byte[] modulus) {

		this.exponent = exponent;
		this.modulus = modulus;
	}

	public UbiPublicKeyResults(JSONObject jsonObject) throws JSONException {

		super(jsonObject);

		// getString throws JSONException when either key is absent, and Base64.decode with DEFAULT
		// throws IllegalArgumentException on malformed text, so a bad response fails here instead
		// of yielding a half-filled key.
		this.exponent = Base64.decode(jsonObject.getString("Exponent"),
				Base64.DEFAULT);
		this.modulus = Base64.decode(jsonObject.getString("Modulus"),
				Base64.DEFAULT);
	}

	/********************************************************
	 * Parcelable Implementation
	 ********************************************************/

	public static final Parcelable.Creator<UbiPublicKeyResults> CREATOR = new Parcelable.Creator<UbiPublicKeyResults>() {
		@Override
		public UbiPublicKeyResults createFromParcel(Parcel in) {
			return new UbiPublicKeyResults(in);
		}

		@Override
		public UbiPublicKeyResults[] newArray(int size) {
			return new UbiPublicKeyResults[size];
		}
	};

	public UbiPublicKeyResults(Parcel in) {

		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		super.writeToParcel(dest, flags);

		// The arrays must follow the base fields in this order, matching readFromParcel. A null
		// array is written as a null marker and read back as null.
		dest.writeByteArray(this.exponent);
		dest.writeByteArray(this.modulus);
	}

	@Override
	protected void readFromParcel(Parcel in) {

		super.readFromParcel(in);

		this.exponent = in.createByteArray();
		this.modulus = in.createByteArray();
	}
}
