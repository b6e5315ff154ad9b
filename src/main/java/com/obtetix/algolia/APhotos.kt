/*
 * Immutable holder of five nullable photo strings; equality and hashing compare all five fields.
 */
package com.obtetix.algolia

data class APhotos(
    val medium_wide: String?,
    val medium_half: String?,
    val large: String?,
    val original: String?,
    val url: String?)
