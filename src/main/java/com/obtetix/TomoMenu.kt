/*
 * Models a tree of menus: each node has a title, a label and child options that are nodes too, and
 * it travels through bundles and intents as a Parcelable. Writing and reading must keep the same
 * order (title, label, then the typed child list), and reading the children recurses through
 * CREATOR.
 */
package com.obtetix

import android.os.Parcel
import android.os.Parcelable

/**
 * A menu of options, each itself a TomoMenu that may hold options of its own. The support menus
 * come from the server (or support_menus.json) in this shape: title, label and options.
 */
class TomoMenu @JvmOverloads constructor(
    val title: String = "",
    val label: String = "",
    val options: ArrayList<TomoMenu> = ArrayList()
) : Parcelable {

    /** A menu whose options are plain choices, one per text. */
    constructor(title: String, label: String, options: List<String>) :
            this(title, label, ArrayList(options.map { TomoMenu(it) }))

    /**
     * Same as the primary constructor but with options before label, for callers that pass them in
     * that order.
     */
    constructor(title: String, options: ArrayList<TomoMenu>, label: String) : this(title, label, options)

    fun addOption(option: TomoMenu) {
        options.add(option)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(label)
        dest.writeTypedList(options)
    }

    companion object CREATOR : Parcelable.Creator<TomoMenu> {
        override fun createFromParcel(parcel: Parcel): TomoMenu {
            // A null string read back becomes empty, so title and label are never null after
            // unparceling.
            val title = parcel.readString() ?: ""
            val label = parcel.readString() ?: ""
            val options = ArrayList<TomoMenu>()
            parcel.readTypedList(options, CREATOR)
            return TomoMenu(title, label, options)
        }

        override fun newArray(size: Int) = arrayOfNulls<TomoMenu>(size)
    }
}
