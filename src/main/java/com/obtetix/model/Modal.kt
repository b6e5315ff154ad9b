/*
 * Holds a modal's Gson-mapped text: headline, four bullets, link, buy, decline and legal text,
 * plus a merchant logo.
 */
package com.obtetix.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is a nullable String defaulting to null, so callers must handle absent keys.
 */
data class Modal(
    @SerializedName("headline") var headline: String? = null,
    @SerializedName("bullet3") var bullet3: String? = null,
    @SerializedName("bullet1") var bullet1: String? = null,
    @SerializedName("bullet2") var bullet2: String? = null,
    @SerializedName("bullet4") var bullet4: String? = null,
    @SerializedName("linkText") var linkText: String? = null,
    @SerializedName("merchantLogo") var merchantLogo: String? = null,
    @SerializedName("buyText") var buyText: String? = null,
    @SerializedName("declineText") var declineText: String? = null,
    @SerializedName("legalText") var legalText: String? = null
)
