/*
 * Holds a product question's id, prompt and answer and lets it travel through an Android Parcel.
 * writeToParcel and the Parcel constructor must handle the fields in the same order (id, prompt,
 * answer), and CREATOR rebuilds instances through that constructor.
 */
package com.obtetix.model

import android.os.Parcel
import android.os.Parcelable

data class ProductQuestion (
        val id: Int?,
        var prompt: String?,
        var answer: String?
) : Parcelable {
    // The id is preceded by a presence flag: 0 for null, 1 otherwise
    constructor(parcel: Parcel) : this(
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // For example, id 7 is written as two ints, 1 then 7, while a null id is a single 0.
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(id)
        }
        parcel.writeString(prompt)
        parcel.writeString(answer)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProductQuestion> {
        override fun createFromParcel(parcel: Parcel): ProductQuestion {
            return ProductQuestion(parcel)
        }

        override fun newArray(size: Int): Array<ProductQuestion?> {
            return arrayOfNulls(size)
        }
    }
}
