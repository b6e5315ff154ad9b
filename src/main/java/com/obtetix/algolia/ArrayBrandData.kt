/*
 * Wraps a mutable, nullable ArrayList of BrandData records under the brands field.
 */
package com.obtetix.algolia

data class ArrayBrandData(
        var brands: java.util.ArrayList<BrandData>?
        )
