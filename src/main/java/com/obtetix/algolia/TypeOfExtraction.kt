/*
 * Declares exactly two constants, BRAND and CATEGORY, with no fields or methods.
 */
package com.obtetix.algolia

enum class TypeOfExtraction {
    BRAND,
    CATEGORY
}
