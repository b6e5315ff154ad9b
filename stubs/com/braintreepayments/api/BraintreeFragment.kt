// Stand-in for the Braintree v3 SDK (PayPal billing agreements; a payment service, not rebuilt here).
// It answers unpaid: a billing agreement is declined, unless a test's own call sets
// `PayPal.approvingPayer`, and then the nonce is made from the client token and the request.
package com.braintreepayments.api

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.braintreepayments.api.exceptions.InvalidArgumentException
import com.braintreepayments.api.interfaces.BraintreeErrorListener
import com.braintreepayments.api.interfaces.BraintreeListener
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener
import com.braintreepayments.api.models.PayPalAccountNonce
import com.braintreepayments.api.models.PayPalRequest

class BraintreeFragment private constructor(internal val clientToken: String) : Fragment() {
    internal val listeners = mutableListOf<BraintreeListener>()

    /** Keeps one listener of each kind, as the library does: a new one replaces the one it had. */
    fun addListener(listener: BraintreeListener) {
        listeners.removeAll { old -> old.javaClass.interfaces.any { it in listener.javaClass.interfaces } }
        listeners.add(listener)
    }

    companion object {
        @JvmStatic
        @Throws(InvalidArgumentException::class)
        fun newInstance(host: Fragment, authorization: String?): BraintreeFragment {
            // Only a blank authorization fails here; the SDK also rejects one that is neither a
            // tokenization key nor a client token.
            if (authorization.isNullOrBlank()) {
                throw InvalidArgumentException("Authorization provided is invalid: $authorization")
            }
            return BraintreeFragment(authorization)
        }
    }
}

object PayPal {
    /** The payer who approves the agreement; set only by a test's own call. */
    @JvmStatic
    var approvingPayer: PayPalAccountNonce? = null

    @JvmStatic
    fun requestBillingAgreement(fragment: BraintreeFragment, request: PayPalRequest) {
        // Answers straight away on the main thread; the SDK opens PayPal in a browser first.
        Handler(Looper.getMainLooper()).post {
            val payer = approvingPayer
            if (payer == null) {
                fragment.listeners.filterIsInstance<BraintreeErrorListener>()
                    .forEach { it.onError(Exception("The PayPal billing agreement was declined.")) }
            } else {
                val nonce = "paypal-" + Integer.toHexString("${fragment.clientToken}|${request.intent}|${request.currencyCode}".hashCode())
                val approved = PayPalAccountNonce(nonce, payer.firstName, payer.lastName, payer.phone, payer.billingAddress, payer.shippingAddress)
                fragment.listeners.filterIsInstance<PaymentMethodNonceCreatedListener>()
                    .forEach { it.onPaymentMethodNonceCreated(approved) }
            }
        }
    }
}
