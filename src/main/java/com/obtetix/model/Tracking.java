package com.obtetix.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Shipment link, carrier and number. writeToParcel and Tracking(Parcel) handle the three strings
 * by position, so their order must stay the same on both sides.
 */
public class Tracking implements Parcelable {
    public String link;
    public String carrier;
    public String number;

    public static final Creator<Tracking> CREATOR = new Creator<Tracking>() {
        @Override
        public Tracking createFromParcel(Parcel parcel) {
            return new Tracking(parcel);
        }

        @Override
        public Tracking[] newArray(int array_length) {
            return new Tracking[array_length];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    // Parcelable: Say how to tranform the data and write it to the parcel.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.link);
        dest.writeString(this.carrier);
        dest.writeString(this.number);
    }

    // Parcelable: the reverse of writing to a percel. Take that same parcel and create a new object.
    private Tracking(Parcel parcel) {
        this.link = parcel.readString();
        this.carrier = parcel.readString();
        this.number = parcel.readString();
    }

}
