/*
 * Wraps a single mutable, nullable string held in the sale field.
 */
package com.obtetix.algolia

data class AlgoliaSale (
        var sale: String?)
