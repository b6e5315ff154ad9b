/*
 * Gson fills sales from the JSON key hits, so renaming sales leaves parsing unchanged; index is
 * read by name.
 */
package com.obtetix.algolia

import com.google.gson.annotations.SerializedName

data class Hits (
        @SerializedName("hits")
        val sales: ArrayList<AlgoliaData>?,
        val index: String?
)
