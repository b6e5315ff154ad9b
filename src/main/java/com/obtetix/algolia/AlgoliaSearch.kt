/*
 * Wraps a read-only, nullable list of Hits objects under the results field.
 */
package com.obtetix.algolia

data class AlgoliaSearch(
        val results:List<Hits>?
)
