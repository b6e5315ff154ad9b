/*
 * Holds button texts from JSON, each key named the same as its property; a missing key leaves that
 * property null.
 */
package com.obtetix.model

import com.google.gson.annotations.SerializedName

data class Buttons(
        @SerializedName("subhead")
        var subhead: String? = null,
        @SerializedName("linkText")
        var linkText: String? = null,
        @SerializedName("headlineAdh")
        var headlineAdh: String? = null,
        @SerializedName("headline")
        var headline: String? = null
)
