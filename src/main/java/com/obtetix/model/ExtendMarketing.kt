/*
 * Groups the button and modal sections, each defaulting to a newly constructed instance.
 */
package com.obtetix.model

import com.google.gson.annotations.SerializedName

data class ExtendMarketing(
        @SerializedName("buttons")
        var buttons: Buttons? = Buttons(),
        @SerializedName("modal")
        var modal: Modal? = Modal()
)
