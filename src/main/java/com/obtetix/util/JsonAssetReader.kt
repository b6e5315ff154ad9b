package com.obtetix.util

import android.content.Context
import com.google.gson.Gson
import com.obtetix.SupportMenus

class JsonAssetReader {
    companion object {

        fun fetchLocalSupportMenus(context: Context): SupportMenus {
            return objectFromJSONAsset(context, "support_menus.json", SupportMenus::class.java)
        }

        private fun<T> objectFromJSONAsset(context: Context, jsonAsset: String, type: Class<T>): T {
            // use closes the asset stream even if reading fails. A missing asset throws to the
            // caller.
            val jsonString: String? = context.assets.open(jsonAsset).bufferedReader().use{ it.readText() }
            return parseJSON(jsonString, type)
        }

        // T here is to use the passed-in class as the object to be parsed TO.
        // E.g., if you pass in Listing.class as class, that is this <T>
        private fun<T> parseJSON(json: String?, type: Class<T>): T {
            // A new Gson per call; malformed JSON throws JsonSyntaxException.
            return Gson().fromJson(json, type)
        }
    }


}
