/*
 * Describes a subcategory with a name, path, id and optional linkable id, mapped from JSON and
 * passed in a Parcel. The order in which fields are written, with a 0 or 1 flag ahead of the
 * optional linkable id, is the order createFromParcel reads. BrowseCategoryMenu writes and reads
 * these records inline in its own parcel data.
 */
package com.obtetix.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class BrowseMenuSubcategory(
    val name: String,
    val path: String,
    val id: Long,
    @SerializedName("linkable_id")
    val linkableID: Long? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, p1: Int) {
        dest.writeString(name)
        dest.writeString(path)
        dest.writeLong(id)
        dest.writeInt(if(linkableID == null) 0 else 1)
        if(linkableID != null) {
            dest.writeLong(linkableID)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BrowseMenuSubcategory> = Creator()

    }

    class Creator : Parcelable.Creator<BrowseMenuSubcategory> {
        override fun createFromParcel(parcel: Parcel): BrowseMenuSubcategory {
            return BrowseMenuSubcategory(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                if(parcel.readInt() == 0) null else parcel.readLong()
                )
        }

        override fun newArray(size: Int): Array<BrowseMenuSubcategory?> {
            return arrayOfNulls(size)
        }
    }

}
