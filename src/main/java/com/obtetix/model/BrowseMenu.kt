/*
 * Holds the two lists of a browse menu, categories and themes, as mapped from JSON, and passes
 * them in a Parcel. Each list is written as its size followed by each element's own parcel data,
 * categories first. The Creator reads them back in that same order. @Keep stops code shrinking
 * from removing or renaming the class.
 */
package com.obtetix.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class BrowseMenu(
    @SerializedName("categories_menu")
    val categoriesMenu: ArrayList<BrowseCategoryMenu>,
    @SerializedName("themes_menu")
    val themesMenu: ArrayList<BrowseThemesMenu>
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {

        dest.writeInt(categoriesMenu.size)
        categoriesMenu.forEach {
            it.writeToParcel(dest,flags)
        }

        dest.writeInt(themesMenu.size)
        themesMenu.forEach {
            it.writeToParcel(dest, flags)
        }
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BrowseMenu> = Creator()
    }
    class Creator : Parcelable.Creator<BrowseMenu> {
        override fun createFromParcel(parcel: Parcel): BrowseMenu {

            // The whole category list must be read before the theme count, because the theme size
            // sits right after the last category record.
            val categoriesMenuCount = parcel.readInt()
            val brandMenuList = ArrayList<BrowseCategoryMenu>()
            for (i in 0 until categoriesMenuCount) {
                brandMenuList.add(BrowseCategoryMenu.CREATOR.createFromParcel(parcel))
            }
            val themesMenuCount = parcel.readInt()
            val themesMenuList = ArrayList<BrowseThemesMenu>()
            for (i in 0 until themesMenuCount) {
                themesMenuList.add(BrowseThemesMenu.CREATOR.createFromParcel(parcel))
            }

            return BrowseMenu(
                brandMenuList, themesMenuList
            )
        }

        override fun newArray(p0: Int): Array<BrowseMenu?> {
            return arrayOfNulls(p0)
        }
    }

}
