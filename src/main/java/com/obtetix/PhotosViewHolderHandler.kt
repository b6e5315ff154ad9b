/*
 * Callback that receives a tapped photo along with the slider's photo list.
 */
package com.obtetix

import com.obtetix.model.Photos_full

interface PhotosViewHolderHandler {
    fun selectedPhotoFrom(imageViewPhoto: Photos_full, photos: List<Photos_full>)
}
