package com.obtetix.model

import android.util.Log
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class DateAdapter : JsonDeserializer<Any> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Any {
        return try {
            // Keeps the first 19 characters, "yyyy-MM-dd HH:mm:ss", and drops any fraction or zone
            // suffix. Input shorter than that throws outside the ParseException catch.
            val value = json.asString
                    .replace("T", " ")
                    .substring(0, 19)
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val date = format.parse(value)
            // Adds the device zone's offset as of the parsed date, so a date in the other
            // daylight-saving period gets its own offset.
            val offsetTime = Date(
                    date.time + TimeZone.getDefault().getOffset(date.time))
            offsetTime
        } catch (e: ParseException) {
            e.message?.let { Log.w("GSON Parse Exception", it) }
            Date()
        }

    }
}
