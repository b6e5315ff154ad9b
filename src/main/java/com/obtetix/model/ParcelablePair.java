/*
 * Extends androidx's Pair to be Parcelable by writing both elements as strings and reading them
 * back in the same order. It works only when first and second are Strings or null. writeToParcel
 * casts each element to String, so any other type throws ClassCastException when the pair is
 * written.
 */
package com.obtetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

public class ParcelablePair<F, S> extends Pair<F, S> implements Parcelable {

    public ParcelablePair(F first, S second) {
        super(first, second);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString((String) first);
        dest.writeString((String) second);
    }

    public static final Parcelable.Creator<ParcelablePair> CREATOR = new Parcelable.Creator<ParcelablePair>() {
        @Override
        public ParcelablePair createFromParcel(Parcel source) {
            return new ParcelablePair(source);
        }

        @Override
        public ParcelablePair[] newArray(int size) {
            return new ParcelablePair[size];
        }
    };

    private ParcelablePair(Parcel p){
        super((F) p.readString(), (S) p.readString());
    }


}
