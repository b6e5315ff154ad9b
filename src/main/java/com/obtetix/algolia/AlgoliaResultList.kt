/*
 * Collects sales, products, brands and categories alongside the Int values nbHits, nbPages and
 * page; every field is mutable and non-null.
 */
package com.obtetix.algolia

import com.obtetix.model.Product
import com.obtetix.model.Sale

data class AlgoliaResultList(
    var sales: ArrayList<Sale>,
    var products: ArrayList<Product>,
    var brands: java.util.ArrayList<BrandData>,
    var categories: java.util.ArrayList<CategoryData>,
    var nbHits: Int,
    var nbPages: Int,
    var page: Int
)
