/*
 * Deserializes a favorites page with Gson. It reads total_pages, then unwraps each entry of the
 * favorites array and deserializes its inner favoritable object as the class named by that entry's
 * favoritable_type. The full list is kept in favoriteItems, and only the Product entries are
 * copied into favorite_products.
 */
package com.obtetix

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.obtetix.model.Brand
import com.obtetix.model.Favorites
import com.obtetix.model.Product
import java.lang.reflect.Type

class FavoritesAdapter : JsonDeserializer<Favorites> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Favorites {

        val favorites = Favorites()

        val jsonObject = json as JsonObject

        favorites.total_pages = jsonObject.get("total_pages").asInt

        val objectJsonArray = jsonObject.asJsonObject.getAsJsonArray("favorites")

        val favoritable_jsons_array = objectJsonArray.map { it.asJsonObject }

        favorites.favoriteItems = favoritable_jsons_array.map { jsonFavoritableWrappingJson ->
            val favoriteJson = jsonFavoritableWrappingJson.getAsJsonObject("favoritable")
            context.deserialize<Favoritable>(favoriteJson, classForFavoriteJson(jsonFavoritableWrappingJson))
        }

        // Brands are dropped here, so favorite_products holds only the entries that came through
        // as Product.
        favorites.favorite_products = favorites.favoriteItems.mapNotNull { favoritable -> favoritable as? Product }

        return favorites
    }

    private fun classForFavoriteJson(favoriteJson: JsonObject): Type? {
        // ProductVariation maps to Product and Brand to Brand; any other type name yields null,
        // which is still passed on to context.deserialize.
        return when (favoriteJson["favoritable_type"].asString) {
            "ProductVariation" -> Product::class.java
            "Brand" -> Brand::class.java
            else -> null
        }
    }
}
