/*
 * Holds one plan entry parsed from JSON by Gson, with its contract, price, title and links.
 */
package com.obtetix.model

import com.google.gson.annotations.SerializedName

/**
 * Only selected lacks SerializedName and defaults to false; price stays a String.
 */
data class ExtendPlans(
    @SerializedName("contract") var contract: ExtendContract? = ExtendContract(),
    @SerializedName("currencyCode") var currencyCode: String? = null,
    @SerializedName("price") var price: String? = null,
    @SerializedName("title") var title: String? = null,
    @SerializedName("id") var id: String? = null,
    @SerializedName("imageUrl") var imageUrl: String? = null,
    @SerializedName("url") var url: String? = null,
    var selected: Boolean = false
)
