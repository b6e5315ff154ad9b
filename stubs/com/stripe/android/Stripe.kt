// Stand-in for the Stripe SDK (card tokenization; a payment service, not rebuilt here). It answers
// unpaid: every card is declined, unless a test's own call sets `approving`, and then the token is
// made from the card it was given.
package com.stripe.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.stripe.android.model.Card
import com.stripe.android.model.Token

interface TokenCallback {
    fun onSuccess(token: Token)
    fun onError(error: Exception)
}

class Stripe(context: Context, private val publishableKey: String?) {
    fun createToken(card: Card, callback: TokenCallback) {
        Handler(Looper.getMainLooper()).post {
            if (approving && !publishableKey.isNullOrEmpty()) {
                callback.onSuccess(Token.forCard(card))
            } else {
                callback.onError(Exception("Your card was declined."))
            }
        }
    }

    companion object {
        /** Set only by a test's own call. */
        @JvmStatic
        var approving = false
    }
}
