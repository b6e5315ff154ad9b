/*
 * Wraps one nullable cart token string under the key cart_token.
 */
package com.obtetix.model

data class CartToken(
        val cart_token: String?
)
