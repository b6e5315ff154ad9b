// Stand-in for the Stripe SDK's card model (a payment service, not rebuilt here).
package com.stripe.android.model

import org.json.JSONObject

class Card internal constructor(
    val number: String?, val expMonth: Int?, val expYear: Int?, val cvc: String?,
    val addressLine1: String? = null, val addressCity: String? = null, val addressState: String? = null,
    val addressZip: String? = null, val addressCountry: String? = null,
    brand: String? = null, last4: String? = null
) {
    val last4: String = last4 ?: number.orEmpty().filter(Char::isDigit).takeLast(4)

    /** The brand from the number's prefix, as card networks assign them. */
    val brand: String = brand ?: number.orEmpty().filter(Char::isDigit).let {
        when {
            it.startsWith("34") || it.startsWith("37") -> "American Express"
            it.startsWith("4") -> "Visa"
            it.startsWith("5") || it.startsWith("2") -> "MasterCard"
            it.startsWith("6") -> "Discover"
            else -> "Unknown"
        }
    }

    /** The card as Stripe writes it in a token, which fromJson reads back. */
    internal fun toJson(): JSONObject = JSONObject().put("brand", brand).put("last4", last4).put("exp_month", expMonth).put("exp_year", expYear)
        .put("address_line1", addressLine1).put("address_city", addressCity).put("address_state", addressState)
        .put("address_zip", addressZip).put("address_country", addressCountry)

    companion object {
        @JvmStatic
        fun create(number: String?, expMonth: Int?, expYear: Int?, cvc: String?) = Card(number, expMonth, expYear, cvc)

        internal fun fromJson(json: JSONObject) = Card(null, json.optInt("exp_month"), json.optInt("exp_year"), null,
            json.optString("address_line1"), json.optString("address_city"), json.optString("address_state"),
            json.optString("address_zip"), json.optString("address_country"), json.optString("brand"), json.optString("last4"))
    }
}
