/*
 * Pairs an id, zero by default, with an optional index name and slug.
 */
package com.obtetix.algolia

data class AlgoliaIDList(
        var id: Int = 0,
        var index: String? = null,
        var slug: String? = null
)
