/*
 * Maps a product's integer list price, image URL and title from JSON.
 */
package com.obtetix.model

import com.google.gson.annotations.SerializedName

data class ExtendProduct(
    @SerializedName("listPrice") var listPrice: Int? = null,
    @SerializedName("imageUrl") var imageUrl: String? = null,
    @SerializedName("title") var title: String? = null
)
