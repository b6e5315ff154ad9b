/*
 * Holds contract coverage details parsed from JSON: deductible and termLength are integers and the
 * rest are text. Every property is nullable and defaults to null, so missing keys stay null.
 */
package com.obtetix.model

import com.google.gson.annotations.SerializedName

data class ExtendContract(
        @SerializedName("coverageStarts")
        var coverageStarts: String? = null,
        @SerializedName("coverageIncludes")
        var coverageIncludes: String? = null,
        @SerializedName("serviceType")
        var serviceType: String? = null,
        @SerializedName("deductible")
        var deductible: Int? = null,
        @SerializedName("termLength")
        var termLength: Int? = null,
        @SerializedName("category")
        var category: String? = null,
        @SerializedName("replacementType")
        var replacementType: String? = null
)
