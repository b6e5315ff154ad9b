/*
 * Holds a named amount as two strings and parcels them as name then amount, in the same order both
 * ways.
 */
package com.obtetix.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One line of an order's price changes, e.g. shipping, tax or a credit; amount is a decimal string.
 */
public class Adjustment implements Parcelable {
    public String name;
    public String amount;

    public Adjustment() {
    }

    /**
     * Either argument may be null; writeString and readString carry nulls through the parcel.
     */
    public Adjustment(String name, String amount) {
        this.name = name;
        this.amount = amount;
    }

    private Adjustment(Parcel in) {
        name = in.readString();
        amount = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(amount);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild an Adjustment from a Parcel.
     */
    public static final Parcelable.Creator<Adjustment> CREATOR = new Parcelable.Creator<Adjustment>() {
        public Adjustment createFromParcel(Parcel in) {
            return new Adjustment(in);
        }

        public Adjustment[] newArray(int size) {
            return new Adjustment[size];
        }
    };
}
