/*
 * Immutable value of three nullable strings: a video link and two thumbnail links.
 */
package com.obtetix.algolia

data class ASaleVideo(
    val video_url: String?,
    val thumbnail_large: String?,
    val thumbnail_small: String?)
