// Stand-in for the Braintree v3 SDK's models (a payment service, not rebuilt here).
package com.braintreepayments.api.models

class PostalAddress(
    val streetAddress: String? = null, val extendedAddress: String? = null, val locality: String? = null,
    val region: String? = null, val postalCode: String? = null, val countryCodeAlpha2: String? = null
)

/**
 * Not Parcelable here, unlike the SDK's nonce, which can travel in a Bundle or Intent.
 */
open class PaymentMethodNonce(val nonce: String)

class PayPalAccountNonce(
    nonce: String, val firstName: String?, val lastName: String?, val phone: String?,
    val billingAddress: PostalAddress, val shippingAddress: PostalAddress
) : PaymentMethodNonce(nonce)

class PayPalRequest {
    var localeCode: String? = null
        private set
    var currencyCode: String? = null
        private set
    var intent: String? = null
        private set

    fun localeCode(code: String) = apply { localeCode = code }
    fun currencyCode(code: String) = apply { currencyCode = code }
    fun intent(intent: String) = apply { this.intent = intent }
}
