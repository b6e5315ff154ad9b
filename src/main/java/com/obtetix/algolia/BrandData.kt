/*
 * Pairs a nullable integer id with a nullable brand string, both mutable.
 */
package com.obtetix.algolia

data class BrandData(
        var id: Int?,
        var brand: String?
)
