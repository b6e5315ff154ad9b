/*
 * Callback for marking a favoritable item as favorited or not.
 */
package com.obtetix

interface FavoriteItemsListener {
    fun setItemFavorited(item: Favoritable, favorited: Boolean)
}
