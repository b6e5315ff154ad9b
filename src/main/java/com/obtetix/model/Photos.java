/*
 * Holds five photo strings (medium_wide, medium_half, large, original, url) as Parcelable data.
 * The public no-arg constructor allows plain creation and direct field filling. The private Parcel
 * constructor is reached only through CREATOR and reads the five strings in the order
 * writeToParcel writes them.
 */
package com.obtetix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Photos implements Parcelable{
	
	public String medium_wide;

	public String medium_half;

	public String large;

	public String original;

	public String url;
	
	
	public static final Parcelable.Creator<Photos> CREATOR = new Parcelable.Creator<Photos>() {
        public Photos createFromParcel(Parcel in) {
            return new Photos(in);
        }

        public Photos[] newArray(int size) {
            return new Photos[size];
        }
    };
    
    public Photos(){
    	
    }
    private Photos(Parcel in) {
    	medium_wide = in.readString();
 		medium_half = in.readString();
 		large = in.readString();
 		original = in.readString();
 		url = in.readString();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		 dest.writeString(medium_wide);
		 dest.writeString(medium_half);
		 dest.writeString(large);
		 dest.writeString(original);
		 dest.writeString(url);

		
	}
	
}
