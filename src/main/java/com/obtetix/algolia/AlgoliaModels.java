package com.obtetix.algolia;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * This class is used to extract the json node from the "results" key in the JSON.
 */
public class AlgoliaModels
{
    /**
     * Kept as a raw tree, so the caller decides how to read each result.
     */
    @JsonProperty("results")
    JsonNode results;
}
