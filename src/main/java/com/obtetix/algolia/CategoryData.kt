/*
 * Holds a nullable id, category string and facetId, each mutable and independent.
 */
package com.obtetix.algolia

data class CategoryData(
        var id: Int?,
        var category: String?,
        var facetId: Int?
)
