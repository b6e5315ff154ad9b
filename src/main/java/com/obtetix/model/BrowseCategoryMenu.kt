/*
 * Describes one category entry of a browse menu, with its subcategories, mapped from JSON fields
 * and passed between Android components in a Parcel. writeToParcel writes the fields in a fixed
 * order that Creator.createFromParcel reads back. The nullable linkable id is written as a flag
 * plus an optional long. The subcategory list is written as a count followed by each subcategory's
 * own parcel data. Reads must follow that order exactly, or later fields are taken from the wrong
 * bytes.
 */
package com.obtetix.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class BrowseCategoryMenu(
    val name: String,
    val path: String,
    val id: Long,
    val layout: String,
    @SerializedName("linkable_id")
    val linkableID: Long? = null,
    @SerializedName("photo_url")
    val photoURL: String,
    @SerializedName("header_image_url")
    val headerImageURL: String,
    val subcategories: List<BrowseMenuSubcategory>
) : Parcelable {
    override fun describeContents(): Int {
       return 0
    }

    override fun writeToParcel(dest: Parcel, p1: Int) {
        dest.writeString(name)
        dest.writeString(path)
        dest.writeLong(id)
        dest.writeString(layout)
        // Flag 0 means no linkable id follows, and 1 means a long follows.
        dest.writeInt(if(linkableID == null) 0 else 1)
        if(linkableID != null) {
            dest.writeLong(linkableID ?: 0)
        }
        dest.writeString(photoURL)
        dest.writeString(headerImageURL)
        // The count tells the reader how many subcategory records to read back; for example, two
        // subcategories write 2 and then two records.
        dest.writeInt(subcategories.size)
        subcategories.forEach {
            it.writeToParcel(dest, p1)
        }
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BrowseCategoryMenu> = Creator()

    }
    class Creator : Parcelable.Creator<BrowseCategoryMenu> {
        override fun createFromParcel(parcel: Parcel): BrowseCategoryMenu {
            val name = parcel.readString()
            val path = parcel.readString()
            val id = parcel.readLong()
            val layout = parcel.readString()
            val linkableID =   if(parcel.readInt() == 0) null else parcel.readLong()
            val photoURL = parcel.readString()
            val headerImageURL = parcel.readString()
            val subCategoryCount = parcel.readInt()
            val subCat = mutableListOf<BrowseMenuSubcategory>()
            // Each subcategory record is read inline from the same parcel, leaving the position at
            // the photo-free tail of this record's data.
            for (i in 0 until subCategoryCount) {
                subCat.add(BrowseMenuSubcategory.CREATOR.createFromParcel(parcel))
            }
            // Each !! throws if a string that must be non-null was read back as null.
            return BrowseCategoryMenu(
                name!!, path!!, id, layout!!, linkableID, photoURL!!, headerImageURL!!, subCat
            )
        }

        override fun newArray(size: Int): Array<BrowseCategoryMenu?> {
            return arrayOfNulls(size)
        }
    }

}
