package com.obtetix.algolia;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class is used to convert the hits into a list of maps
 */
class AlgoliaHits
{
    /**
     * Each hit is one record's fields, keyed by attribute name.
     */
    ArrayList<Map<String, Object>> hits;
}
