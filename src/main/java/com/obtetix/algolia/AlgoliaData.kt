/*
 * Holds a multi-query response's results array, one entry per query.
 */
package com.obtetix.algolia

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

data class AlgoliaData(
        @JsonProperty("results") var results: JsonNode)
