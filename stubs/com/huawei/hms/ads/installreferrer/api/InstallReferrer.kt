// Stand-in for Huawei's install-referrer API (a device service, not served; Branch asks for it when it
// starts): there is no AppGallery on this host, so the feature is not supported.
package com.huawei.hms.ads.installreferrer.api

import android.content.Context

/**
 * startConnection here reports an unsupported feature at once, inside the call, where the Huawei
 * client connects to a service and answers later.
 */
interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails(private val referrer: String?, private val clickSeconds: Long, private val installSeconds: Long) {
    fun getInstallReferrer() = referrer
    fun getReferrerClickTimestampSeconds() = clickSeconds
    fun getInstallBeginTimestampSeconds() = installSeconds
}

class InstallReferrerClient private constructor() {
    class Builder internal constructor() {
        fun build() = InstallReferrerClient()
    }

    fun startConnection(listener: InstallReferrerStateListener) {
        listener.onInstallReferrerSetupFinished(FEATURE_NOT_SUPPORTED)
    }

    fun endConnection() {
    }

    fun getInstallReferrer(): ReferrerDetails = throw IllegalStateException("Not connected")

    companion object {
        const val FEATURE_NOT_SUPPORTED = 2

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
