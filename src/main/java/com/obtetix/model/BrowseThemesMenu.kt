/*
 * Holds one browse theme, mapped from JSON by Gson through the annotated keys, and passes it
 * between Android components as a Parcelable.
 */
package com.obtetix.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class BrowseThemesMenu(
        val name: String,
        @SerializedName("photo_url")
        val photoURL: String,
        @SerializedName("store_url")
        val storeURL: String,
        val id: Long,
        @SerializedName("facet_filters")
        val facetFilters: String,
        val slug: String,
        val description: String) : Parcelable {
    /**
     * The write order here must match the read order in createFromParcel; reordering either side
     * shifts every later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(photoURL)
        dest.writeString(storeURL)
        dest.writeLong(id)
        dest.writeString(facetFilters)
        dest.writeString(slug)
        dest.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BrowseThemesMenu> = object : Parcelable.Creator<BrowseThemesMenu> {
            override fun createFromParcel(`in`: Parcel): BrowseThemesMenu {
                // Reads the arguments in constructor order; a null string in the parcel makes `!!`
                // throw.
                return BrowseThemesMenu(
                        `in`.readString()!!,
                        `in`.readString()!!, `in`.readString()!!, `in`.readLong(), `in`.readString()!!, `in`.readString()!!,
                        `in`.readString()!!)
            }

            override fun newArray(size: Int): Array<BrowseThemesMenu?> {
                return arrayOfNulls(size)
            }
        }
    }
}
