// Stand-in for the Braintree v3 SDK's listener interfaces (a payment service, not rebuilt here).
package com.braintreepayments.api.interfaces

import com.braintreepayments.api.models.PaymentMethodNonce

interface BraintreeListener

interface BraintreeErrorListener : BraintreeListener {
    fun onError(error: Exception)
}

interface PaymentMethodNonceCreatedListener : BraintreeListener {
    fun onPaymentMethodNonceCreated(paymentMethodNonce: PaymentMethodNonce)
}
