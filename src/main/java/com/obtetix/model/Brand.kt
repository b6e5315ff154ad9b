/*
 * Holds a brand's id, name, image list and slug as read from JSON, and passes them between Android
 * components in a Parcel. writeToParcel and Creator.createFromParcel must stay in step: a flag int
 * marks whether the id is present, then name, image list and slug follow in that order.
 */
package com.obtetix.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.obtetix.Favoritable

data class Brand(
    val id: Int?,
    var name: String?,
    @SerializedName("brand_images")
    var brandImages: List<String>?,
    var slug: String?
) : Parcelable, Favoritable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A leading 0 marks a missing id, and 1 marks an id whose value follows, so a null id is
        // still null after the round trip.
        if (id == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(id)
        }
        dest.writeString(name)
        dest.writeStringList(brandImages)
        dest.writeString(slug)

    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Brand> = Creator()

    }

    class Creator : Parcelable.Creator<Brand> {
        override fun createFromParcel(parcel: Parcel): Brand {
            return Brand(
                if(parcel.readInt() == 0) null else (parcel.readInt()),
                parcel.readString(),
                parcel.createStringArrayList(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Brand?> {
            return arrayOfNulls(size)
        }
    }

}
