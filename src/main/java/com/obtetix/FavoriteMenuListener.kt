/*
 * Receives the favorite bottom sheet's product, brand and cancel events.
 */
package com.obtetix

import com.obtetix.model.Product

interface FavoriteMenuListener {
    fun onFavoriteBrandSelected(product: Product)

    fun onFavoriteProductSelected(product: Product)

    fun onSheetMenuCanceled()
}
