/*
 * Turns a Braintree PayPal account nonce into JSON request bodies. The customer body reuses the
 * basic body as its "customer" object and adds a custom_fields object with the name, phone and an
 * address chosen by shippingAddressForNonce.
 */
package com.obtetix.util

import com.braintreepayments.api.models.PayPalAccountNonce
import com.braintreepayments.api.models.PostalAddress
import org.json.JSONObject

class PayPalParamsBuilder {
    companion object {
        /**
         * The billing address always comes from the nonce's billing address, nested as
         * credit_card.billing_address, while the nonce string sits at the top level.
         */
        fun paramsFromBraintreeNonce(nonce: PayPalAccountNonce): JSONObject {
            val params = JSONObject()
            val billingParams = JSONObject()
            // Putting a null value into a JSONObject removes the key, so any address part the
            // nonce lacks is simply absent from the output.
            billingParams.put("street_address", nonce.billingAddress.streetAddress)
            billingParams.put("locality", nonce.billingAddress.locality)
            billingParams.put("region", nonce.billingAddress.region)
            billingParams.put("postal_code", nonce.billingAddress.postalCode)
            billingParams.put("country_code_alpha2", nonce.billingAddress.countryCodeAlpha2)
            params.put("paypal_nonce", nonce.nonce)
            val creditCard = JSONObject()
            creditCard.put("billing_address", billingParams)
            params.put("credit_card", creditCard)
            return params
        }

        fun customerParamsFromBraintreeNonce(nonce: PayPalAccountNonce): JSONObject {
            val params = JSONObject()
            // As a result, the nonce appears twice in the result: once inside customer and once at
            // the top level.
            val customer = paramsFromBraintreeNonce(nonce)
            val customFields = JSONObject()
            customFields.put("first_name", nonce.firstName)
            customFields.put("last_name", nonce.lastName)
            customFields.put("phone", nonce.phone)
            val address: PostalAddress = shippingAddressForNonce(nonce)
            customFields.put("address1", address.streetAddress)
            customFields.put("address2", address.extendedAddress)
            customFields.put("city", address.locality)
            customFields.put("state", address.region)
            customFields.put("country", address.countryCodeAlpha2)
            customFields.put("zip", address.postalCode)
            customer.put("custom_fields", customFields)
            params.put("customer", customer)
            // cart is sent as the string "true", not as a JSON boolean.
            params.put("cart", "true")
            params.put("payment_method", "paypal")
            params.put("paypal_nonce", nonce.nonce)
            return params
        }

        // Falls back to the billing address when the shipping address is incomplete
        private fun shippingAddressForNonce(nonce: PayPalAccountNonce): PostalAddress {
            // All five checked fields must be non-null. extendedAddress is not checked, so
            // address2 can be missing even when the shipping address is used. A shipping address
            // that lacks only its region causes the whole billing address to be used instead.
            return if (nonce.shippingAddress.streetAddress != null && nonce.shippingAddress.locality != null && nonce.shippingAddress.region != null && nonce.shippingAddress.postalCode != null && nonce.shippingAddress.countryCodeAlpha2 != null) {
                nonce.shippingAddress
            } else {
                nonce.billingAddress
            }
        }
    }
}
