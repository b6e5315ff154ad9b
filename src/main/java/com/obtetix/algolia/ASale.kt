/*
 * Describes a sale as a mutable record of identity, texts, start and end dates, media, products,
 * facet tags, a related store and share details. Photos, products and video use the model package
 * types, not this package's photo and video classes.
 */
package com.obtetix.algolia

import com.obtetix.model.Photos
import com.obtetix.model.Product
import com.obtetix.model.SaleVideo
import java.util.Date
import java.util.HashMap

/**
 * Every parameter has a default, so a no-argument constructor exists. Equality and hashing read
 * mutable vars, so editing a field changes the hash.
 */
data class ASale(var id: Int = 0,
                 var slug: String? = null,
                 var name: String? = null,
                 var tagline: String? = null,
                 var description: String? = null,
                 var sale_start: Date? = null,
                 var sale_end: Date? = null,
                 var photos: Photos? = null,
                 var url: String? = null,
                 var products: List<Product>? = null,
                 var video: SaleVideo? = null,
                 var facetTags: HashMap<String, List<String>>? = null,
                 var related_store_id: Int = 0,
                 var related_store_name: String? = null,
                 var reroute: String? = null,
                 var shareImageUrl: String? = null,
                 var shareText: String? = null,
                 var shareUrl: String? = null)
