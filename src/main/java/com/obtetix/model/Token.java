/*
 * Wraps one string that is read-only here, since no setter or constructor assigns it.
 */
package com.obtetix.model;

/**
 * A client token handed out by the server, e.g. the Braintree client token for PayPal.
 */
public class Token {
    private String token;

    public String getToken() {
        return token;
    }
}
