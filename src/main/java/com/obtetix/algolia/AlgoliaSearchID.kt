/*
 * Wraps a read-only, nullable list of Long values under the results field.
 */
package com.obtetix.algolia

data class AlgoliaSearchID(
    val results: List<Long>?
)
