// Stand-in for the Stripe SDK's token model (a payment service, not rebuilt here).
package com.stripe.android.model

import org.json.JSONObject

class Token internal constructor(val id: String, val card: Card?) {
    /** The token as Stripe writes it in JSON, which fromString reads back. */
    internal fun toJson(): JSONObject = JSONObject().put("id", id).put("card", card?.toJson())

    companion object {
        /** The token made for a card: its brand, last four digits and expiry. */
        internal fun forCard(card: Card) = Token("tok_${card.brand.lowercase()}_${card.last4}_${card.expMonth}${card.expYear}", card)

        /** Reads a token as Stripe writes it in JSON: its "id" and its "card". */
        @JvmStatic
        fun fromString(json: String?): Token? {
            val token = JSONObject(json ?: return null)
            return Token(token.getString("id"), token.optJSONObject("card")?.let(Card::fromJson))
        }
    }
}
