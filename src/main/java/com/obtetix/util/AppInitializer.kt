package com.obtetix.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.security.ProviderInstaller
import com.nanigans.android.sdk.NanigansEventManager
import com.rokt.roktsdk.Rokt
import com.obtetix.BaseActionBarActivity
import com.obtetix.BuildConfig
import com.obtetix.R
import com.obtetix.ZendeskAdapter
import com.obtetix.model.Settings
import com.obtetix.util.network.NetworkTask
import javax.net.ssl.SSLContext

/**
 * Class responsible for initializing whatever needs to be seeded on app initialization
 */
class AppInitializer(val activity: BaseActionBarActivity) {

    // Initializes multiple third party libraries to prepare them for use
    fun initialize() {
        // Runs first so every later step in this method happens after the security provider
        // update.
        setupSSL()

        MobileDeviceRegistrationManager.registerMobileDevice(activity)

        Settings.getInstance().updateAndStash(activity)
        initializeCookies()

        NanigansEventManager.getInstance().onActivityCreate(activity, activity.resources.getString(R.string.facebook_app_id), 8374)

        // An activity without an action bar makes supportActionBar null; the catch turns that into
        // a no-op.
        try {
            activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        } catch (e: Exception) {
            // nothing
        }

        //Samsung setup
        val tomoSamsung = TomoSamsung(activity.applicationContext, activity)
        tomoSamsung.enableIfSupported()

        // setup nanigans
        val email = SharedPreferencesUtils.getEmail(activity.applicationContext)
        NanigansEventManager.getInstance().setUserId(email)
        trackNanigans()

        setupZendesk()
        setupRokt()
    }

    private fun setupSSL() {
        //enable TLSv1.2 for all applicable platforms
        try {
            // This blocks while the provider updates. If Play services are missing, only a toast
            // is shown; any other failure is logged. Initialization continues either way.
            ProviderInstaller.installIfNeeded(activity.applicationContext)
            val sslContext = SSLContext.getInstance("TLSv1.2")
            // Null key managers, trust managers and random source mean the platform defaults are
            // used.
            sslContext.init(null, null, null)
            sslContext.createSSLEngine()
        } catch (e: GooglePlayServicesNotAvailableException) {
            Toast.makeText(activity, "Please update Google Play services.", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            TomoExceptionLogger.logException(e)
        }
    }

    private fun initializeCookies() {
        // Special tracking cookie - set with the invite special
        // Note that this will not modify the cookie if it already exists
        if(null == NetworkTask.getCookie("special")) {
            NetworkTask.setCookie("special", TomoService.getInstance().inviteSpecial)
        }
    }

    private fun trackNanigans() {
        // nanigans tracking App Launch through deep link
        var uri: Uri? = null
        if (activity.intent.action != null) {
            val action = activity.intent.action
            uri = activity.intent.data

            // Only ACTION_VIEW intents carrying a URI count as deep-link launches; a plain
            // launcher start has no data and is skipped.
            if (action == Intent.ACTION_VIEW && uri != null) {
                val url_value = uri!!.toString()
                NanigansEventManager.getInstance().trackAppLaunch(url_value)
            }
        }
    }

    private fun setupZendesk() {
        ZendeskAdapter.setupZendesk(activity)
    }

    private fun setupRokt() {
        Rokt.init("YOUR_ROKT_TAG_ID", BuildConfig.VERSION_NAME, activity as Activity)
    }


}
