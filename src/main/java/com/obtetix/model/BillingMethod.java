/*
 * Holds a billing method that is read from JSON and passed between Android components as a
 * Parcelable. Gson's SerializedName maps the JSON key default onto defaultMethod. writeToParcel
 * and the private Parcel constructor must handle the fields in the same order. That order puts
 * locality and region before postal_code, unlike the field declarations, so a new field must go
 * into both at the same position.
 */
package com.obtetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BillingMethod implements Parcelable {

	public int id;

	public String card_type;
	
	public String masked_number;
	
	public String expiration_date;
	
	public String postal_code;
	
	public String locality;
	
	public String region;
	
	/**
	 * The JSON key default is a Java keyword and cannot be used as a field name, so it is mapped
	 * here.
	 */
	@SerializedName("default")
	public boolean defaultMethod;
	
	public String processor;

	public static final Parcelable.Creator<BillingMethod> CREATOR = new Parcelable.Creator<BillingMethod>() {

		@Override
		public BillingMethod createFromParcel(Parcel source) {
			return new BillingMethod(source);
		}

		@Override
		public BillingMethod[] newArray(int size) {
			return new BillingMethod[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(card_type);
		dest.writeString(masked_number);
		dest.writeString(expiration_date);
		dest.writeString(locality);
		dest.writeString(region);
		dest.writeString(postal_code);
		// The flag travels as the int 1 or 0, and the Parcel constructor treats any nonzero value
		// as true.
		dest.writeInt(defaultMethod ? 1 : 0);
		dest.writeString(processor);
	}

	private BillingMethod(Parcel in) {
		id = in.readInt();
		card_type = in.readString();
		masked_number = in.readString();
		expiration_date = in.readString();
		locality = in.readString();
		region = in.readString();
		postal_code = in.readString();
		defaultMethod = in.readInt() != 0;
		processor = in.readString();
	}

}
