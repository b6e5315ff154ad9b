/*
 * Builds a Google Pay request as JSON and turns the answer into a Stripe token. cardPaymentMethod
 * describes the accepted cards and the Stripe gateway tokenization. createPaymentDataRequest wraps
 * that with the price, merchant and shipping fields. After Google Pay returns,
 * paymentDataFromGooglePayData and then stripeTokenFromPaymentData lead from the result Intent to
 * a Token.
 */
package com.obtetix.util;

import android.content.Intent;

import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.stripe.android.model.Token;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Pay (API version 2) for the cart: the payment request, tokenized by Stripe, and reading
 * its answer back.
 */
public class GooglePayManager {

    private static JSONObject cardPaymentMethod() throws JSONException {
        // Google Pay hands the card to the Stripe gateway, which returns a token; the publishable
        // key is read from TomoService on every call.
        JSONObject tokenization = new JSONObject()
                .put("type", "PAYMENT_GATEWAY")
                .put("parameters", new JSONObject()
                        .put("gateway", "stripe")
                        .put("stripe:version", "2018-10-31")
                        .put("stripe:publishableKey", TomoService.getInstance().getStripePublishableKey()));
        // billingAddressRequired makes Google Pay include the card's billing address in the
        // returned paymentMethodData.
        return new JSONObject()
                .put("type", "CARD")
                .put("parameters", new JSONObject()
                        .put("allowedAuthMethods", new JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"))
                        .put("allowedCardNetworks", new JSONArray().put("AMEX").put("DISCOVER").put("MASTERCARD").put("VISA"))
                        .put("billingAddressRequired", true))
                .put("tokenizationSpecification", tokenization);
    }

    /** A request for the cart's total in US dollars, with the shipping address and phone. */
    public static PaymentDataRequest createPaymentDataRequest(String totalPrice, boolean isTestEnvironment) throws JSONException {
        // totalPrice is sent as given, so callers must pass a decimal string such as "12.50"; the
        // FINAL status marks the amount as settled.
        JSONObject request = new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0)
                .put("environment", isTestEnvironment ? "TEST" : "PRODUCTION")
                .put("allowedPaymentMethods", new JSONArray().put(cardPaymentMethod()))
                .put("transactionInfo", new JSONObject()
                        .put("totalPrice", totalPrice)
                        .put("totalPriceStatus", "FINAL")
                        .put("currencyCode", "USD"))
                .put("merchantInfo", new JSONObject().put("merchantName", "Obtetix"))
                .put("shippingAddressRequired", true)
                .put("shippingAddressParameters", new JSONObject()
                        .put("allowedCountryCodes", new JSONArray().put("US").put("CA"))
                        .put("phoneNumberRequired", true));
        return PaymentDataRequest.fromJson(request.toString());
    }

    /** The PaymentData that Google Pay put in the result Intent, or null when there is none. */
    public static PaymentData paymentDataFromGooglePayData(Intent googlePayData) {
        // A null Intent yields null instead of being passed to getFromIntent.
        return googlePayData == null ? null : PaymentData.getFromIntent(googlePayData);
    }

    /** The Stripe token inside the payment method's tokenization data. */
    public static Token stripeTokenFromPaymentData(PaymentData paymentData) throws JSONException {
        // The path is paymentMethodData.tokenizationData.token; a missing key throws
        // JSONException, and a null paymentData throws before that.
        JSONObject paymentMethodData = new JSONObject(paymentData.toJson()).getJSONObject("paymentMethodData");
        return Token.fromString(paymentMethodData.getJSONObject("tokenizationData").getString("token"));
    }
}
