/*
 * Holds one credit entry: its amounts, reason, and activation and expiry dates. It is Parcelable
 * so it can travel in Android bundles and intents. The Parcel constructor reads the five fields in
 * exactly the order writeToParcel writes them.
 */
package com.obtetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Credit implements Parcelable {

	public float original_amount;
	public float amount;
	
	public String reason;

	public Date activates_at;
	
	public Date expires_at;
	
    private Credit(Parcel in) {
    	original_amount = in.readFloat();
    	amount = in.readFloat();
    	reason = in.readString();
    	// readValue restores whatever writeValue stored, including null, so a missing date stays
    	// null after a round trip.
    	activates_at = (Date) in.readValue(Date.class.getClassLoader());    
    	expires_at = (Date) in.readValue(Date.class.getClassLoader());
    }
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(original_amount);
		dest.writeFloat(amount);
		dest.writeString(reason);
		dest.writeValue(activates_at);
		dest.writeValue(expires_at);
	}
	
    public static final Parcelable.Creator<Credit> CREATOR = new Parcelable.Creator<Credit>() {
        public Credit createFromParcel(Parcel in) {
            return new Credit(in);
        }

        public Credit[] newArray(int size) {
            return new Credit[size];
        }
    };
	
	
}
