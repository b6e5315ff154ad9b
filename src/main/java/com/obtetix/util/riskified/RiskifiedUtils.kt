/*
 * Holds one application and a cached ANDROID_ID. The ID is read from Settings.Secure on first
 * access, using the stored application or else TomoApplication's context, and then reused.
 */
package com.obtetix.util.riskified

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.obtetix.util.TomoApplication

/**
 * The device identity that orders carry for fraud review (riskified_guid): the device's ANDROID_ID,
 * read once from the application that is handed in.
 */
object RiskifiedUtils {
    private var application: Application? = null

    @JvmStatic
    var ANDROID_ID: String? = null
        @SuppressLint("HardwareIds")
        get() {
            if (field == null) {
                // With no context available, the getter returns null without caching it, so a
                // later call tries again. Once read, the value is never replaced, because only
                // this getter assigns the field.
                val context = application ?: TomoApplication.getAppContext() ?: return null
                field = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }
            return field
        }
        private set

    /** Keeps the first application handed in. */
    @JvmStatic
    fun setRiskifiedApplication(application: Application?) {
        // A null argument leaves the slot empty, so a later non-null application is still
        // accepted.
        if (this.application == null) {
            this.application = application
        }
    }

    @JvmStatic
    fun configureRiskified(application: Application) {
        setRiskifiedApplication(application)
        // Interpolating ANDROID_ID triggers its first read, so the ID is cached as soon as the
        // application is set.
        Log.d("Riskified", "session for device $ANDROID_ID")
    }

    @JvmStatic
    fun logSensitiveDeviceInfo() {
        Log.d("Riskified", "device ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}")
    }
}
