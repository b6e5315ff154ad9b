// Stand-in for the ShippedShield SDK's classes that the project lacks (its R and view bindings are in
// src/main/java). Its fee-quote service can't be had: the quote is computed here from the order value.
package com.mineno.shippedshield

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mineno.shippedshield.exception.ShieldException
import com.mineno.shippedshield.model.ShieldOffer
import java.math.BigDecimal
import java.math.RoundingMode

enum class Mode { PRODUCTION, DEVELOPMENT }

class ShippedShield {
    interface Listener<T> {
        fun onSuccess(result: T)
        fun onFailed(e: ShieldException)
    }

    /** The fee is 2% of the order value, at least the minimum fee, in cents. */
    fun getShieldFee(orderValue: BigDecimal, listener: Listener<ShieldOffer>) {
        Handler(Looper.getMainLooper()).post {
            when {
                publicKey.isNullOrEmpty() -> listener.onFailed(ShieldException("ShippedShield is not configured with a public key"))
                orderValue.signum() < 0 -> listener.onFailed(ShieldException("The order value must not be negative"))
                else -> listener.onSuccess(ShieldOffer(orderValue.multiply(RATE).max(MINIMUM_FEE).setScale(2, RoundingMode.HALF_UP)))
            }
        }
    }

    companion object {
        private val RATE = BigDecimal("0.02")
        private val MINIMUM_FEE = BigDecimal("0.98")
        private var publicKey: String? = null
        var mode = Mode.DEVELOPMENT
            private set

        @JvmStatic
        fun configurePublicKey(context: Context, key: String) {
            publicKey = key
        }

        @JvmStatic
        fun setMode(mode: Mode) {
            this.mode = mode
        }
    }
}
