package com.obtetix.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Video details for a sale, carried inside Sale's parcel through writeParcelable. The three
 * strings are read back in written order, so both sides must change together.
 */
public class SaleVideo implements Parcelable {
    public String video_url;
    public String thumbnail_small;
    public String thumbnail_large;

    public static final Creator<SaleVideo> CREATOR = new Creator<SaleVideo>() {
        @Override
        public SaleVideo createFromParcel(Parcel source) {
            return new SaleVideo(source);
        }

        @Override
        public SaleVideo[] newArray(int size) {
            return new SaleVideo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    // Parcelable: Say how to tranform the data and write it to the parcel.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.video_url);
        dest.writeString(this.thumbnail_small);
        dest.writeString(this.thumbnail_large);
    }

    // Parcelable: the reverse of writing to a percel. Take that same parcel and create a new object.
    public SaleVideo(Parcel parcel) {
        this.video_url = parcel.readString();
        this.thumbnail_small = parcel.readString();
        this.thumbnail_large = parcel.readString();
    }

}
