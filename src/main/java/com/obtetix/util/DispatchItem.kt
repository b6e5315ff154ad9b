/*
 * A Parcelable destination made of a fragment title that DispatchRunner matches, plus an optional
 * argument value and the Bundle key it is stored under. Strings are written and read in the same
 * order: title, url, urlKey.
 */
package com.obtetix.util

import android.os.Parcel
import android.os.Parcelable

class DispatchItem(val itemTitle: String,
                   val url : String?,
                   val urlKey : String?) : Parcelable {


    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(itemTitle)
        parcel.writeString(url)
        parcel.writeString(urlKey)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DispatchItem> {
        override fun createFromParcel(parcel: Parcel): DispatchItem {
            return DispatchItem(parcel)
        }

        override fun newArray(size: Int): Array<DispatchItem?> {
            return arrayOfNulls(size)
        }
    }
}
