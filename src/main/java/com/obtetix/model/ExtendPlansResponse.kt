/*
 * Groups a product, its plan list and marketing data into one response.
 */
package com.obtetix.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Nested objects and plans default to empty instances, not null.
 */
data class ExtendPlansResponse(
    @SerializedName("product") var product: ExtendProduct? = ExtendProduct(),
    @SerializedName("plans") var plans: ArrayList<ExtendPlans> = arrayListOf(),
    @SerializedName("marketing") var marketing: ExtendMarketing? = ExtendMarketing()
)
