// Stand-in for the Braintree v3 SDK (PayPal billing agreements; a payment service, not rebuilt here).
// It answers unpaid: a billing agreement is declined, unless a test's own call sets `approvingPayer`,
// and then the nonce is made from the client token and the request.
package com.braintreepayments.api.exceptions

class InvalidArgumentException(message: String) : Exception(message)
