/*
 * Holds a photo's medium and large URLs and its caption as Parcelable data. Unlike Photos, its
 * Parcel constructor is public and it has no no-arg constructor. writeToParcel and the constructor
 * must keep the order url_medium, url_large, caption.
 */
package com.obtetix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Photos_full implements Parcelable{
	
	public String url_medium;
     
	public String url_large;
	
	public String caption;
	
	public static final Parcelable.Creator<Photos_full> CREATOR = new Parcelable.Creator<Photos_full>() {
        public Photos_full createFromParcel(Parcel in) {
            return new Photos_full(in);
        }

        public Photos_full[] newArray(int size) {
            return new Photos_full[size];
        }
    };

    public Photos_full(Parcel in) {
		url_medium = in.readString();
	   	url_large = in.readString();
	   	caption = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
		
	
 }
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url_medium);
		dest.writeString(url_large);
		dest.writeString(caption);
		
 }
}
