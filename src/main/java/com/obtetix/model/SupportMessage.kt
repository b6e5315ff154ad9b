/*
 * Holds a support request and turns it into a JSON body: a "support" object with the category and
 * order number, plus an object keyed by the question type.
 */
package com.obtetix.model

import org.json.JSONObject

data class SupportMessage(
    val questionType: String,
    val orderNumber: String?,
    val issue: String?,
    val details: String?,
    val subject: String,
    val body: String) {

    /**
     * The string templates turn a null issue or details into the text "null", while a null order
     * number becomes an empty string.
     */
    fun jsonParams(): JSONObject = JSONObject()
            .put("support", JSONObject()
                    .put("category", questionType)
                    .put("order_number", orderNumber ?: ""))
            .put(questionType, JSONObject()
                    .put("issue", "$issue")
                    .put("defaults", "$details")
                    .put("subject", subject)
                    .put("body", body))
}
