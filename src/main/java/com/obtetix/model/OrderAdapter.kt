/*
 * Finds the order inside JSON that may wrap it under "order" or "restorable_cart", or may be the
 * order itself, then parses it with a Gson that uses DateAdapter for Date fields.
 */
package com.obtetix.model

import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import java.util.Date

class OrderAdapter : JsonDeserializer<Order> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Order {
        Log.d("CART ADAPTER", "DESERIALIZING ORDER")
        // "order" wins over "restorable_cart"; with neither key the whole object is parsed, and
        // asJsonObject throws if the input is not a JSON object.
        val orderEl = with(json.asJsonObject) {
            this["order"] ?: this["restorable_cart"] ?: json
        }

        return deserializeOrderJSON(orderEl)
    }

    private fun deserializeOrderJSON(json: JsonElement): Order {
        val gson = GsonBuilder()
                .registerTypeAdapter(Date::class.java, DateAdapter())
                .create()
        return gson.fromJson(json, Order::class.java)
    }
}
