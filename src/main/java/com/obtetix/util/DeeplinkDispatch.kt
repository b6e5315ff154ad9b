/*
 * A Parcelable pair of a tab index and a DispatchItem, so a routed deep link can travel in an
 * Intent or Bundle. The parcel constructor reads the fields in the order writeToParcel writes
 * them: tab first, then item.
 */
package com.obtetix.util

import android.os.Parcel
import android.os.Parcelable

class DeeplinkDispatch(val tab : Int, val item : DispatchItem) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readParcelable(DispatchItem::class.java.classLoader!!)!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(tab)
        parcel.writeParcelable(item, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DeeplinkDispatch> {
        override fun createFromParcel(parcel: Parcel): DeeplinkDispatch {
            return DeeplinkDispatch(parcel)
        }

        override fun newArray(size: Int): Array<DeeplinkDispatch?> {
            return arrayOfNulls(size)
        }
    }
}
