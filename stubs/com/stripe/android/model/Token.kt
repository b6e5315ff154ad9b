// Stand-in for the Stripe SDK's token model (a payment service, not rebuilt here).
package com.stripe.android.model

import org.json.JSONObject

class Token internal constructor(val id: String, val card: Card?) {
    companion object {
        /** Reads a token as Stripe writes it in JSON: its "id" and its "card". */
        @JvmStatic
        fun fromString(json: String?): Token? {
            val token = JSONObject(json ?: return null)
            return Token(token.getString("id"), token.optJSONObject("card")?.let(Card::fromJson))
        }
    }
}
