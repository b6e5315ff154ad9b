// Stand-in for play-services-identity's UserAddress (not served): the buyer address a wallet hands back.
package com.google.android.gms.identity.intents.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Only seven fields; the Play services class also has address2 to address5, sorting code and
 * email.
 */
class UserAddress(
    val name: String?, val address1: String?, val locality: String?, val administrativeArea: String?,
    val postalCode: String?, val countryCode: String?, val phoneNumber: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        listOf(name, address1, locality, administrativeArea, postalCode, countryCode, phoneNumber).forEach(dest::writeString)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserAddress> {
            override fun createFromParcel(p: Parcel) = UserAddress(p.readString(), p.readString(), p.readString(),
                p.readString(), p.readString(), p.readString(), p.readString())

            override fun newArray(size: Int) = arrayOfNulls<UserAddress>(size)
        }
    }
}
