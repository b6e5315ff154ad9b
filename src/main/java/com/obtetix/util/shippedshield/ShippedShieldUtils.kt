/*
 * Configures the ShippedShield SDK with a public key and a mode, both chosen by the production
 * flag. The first application context it is given is kept in a companion-level field.
 * configureShippedShield stores the context through setShippedShieldApplication. Then, only if a
 * context is held, it passes that context's application context and the key to the SDK before
 * setting the mode. An earlier call to setShippedShieldApplication with another context means that
 * earlier context is used instead.
 */
package com.obtetix.util.shippedshield

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mineno.shippedshield.Mode
import com.mineno.shippedshield.ShippedShield
import com.obtetix.util.TomoService

class ShippedShieldUtils {

    companion object {

        /**
         * Holds the first context given for the life of the process; nothing here clears it.
         */
        private var applicationCtx: Context? = null

        /**
         * Reassigned on every configureShippedShield call before the SDK sees it.
         */
        private var publicKey: String = ""

        /**
         * Read once when the companion loads, so key and mode always agree.
         */
        private val isProductionMode = TomoService.isProduction

        fun setShippedShieldApplication(applicationContext: Context) {
            // Only the first context is kept; later calls leave it unchanged.
            if (applicationCtx == null) {
                this.applicationCtx = applicationContext
            }
        }

        fun configureShippedShield(applicationContext: Context) {
            try {
                publicKey = if (isProductionMode) {
                    "pk_production_YOUR_PUBLIC_KEY"
                } else {
                    "pk_development_YOUR_PUBLIC_KEY"
                }

                setShippedShieldApplication(applicationContext)

                // Configuration is skipped if no context was stored, and only its application
                // context is passed on.
                applicationCtx?.let {
                    ShippedShield.configurePublicKey(it.applicationContext, publicKey)
                    if (isProductionMode) {
                        ShippedShield.setMode(Mode.PRODUCTION)
                    } else {
                        ShippedShield.setMode(Mode.DEVELOPMENT)
                    }
                }
            } catch (e: Exception) {
                // Failures reach Crashlytics only when the exception has a message; otherwise they
                // are dropped silently.
                e.message?.let {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    FirebaseCrashlytics.getInstance().log(it)
                }
            }
        }
    }
}
