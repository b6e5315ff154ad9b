/*
 * Reports a push-notification open to TomoService when the launching Intent's extras have
 * isOpenedFromPush set to true, sending the campaign ID, the campaign launch ID and the stored
 * cloud messaging registration ID; the response is ignored.
 */
package com.obtetix.util.session

import android.app.Activity
import android.content.Intent
import com.obtetix.model.TomoResponse
import com.obtetix.util.Responder
import com.obtetix.util.SharedPreferencesUtils
import com.obtetix.util.TomoService

class PushNotificationCampaignTracker {
    companion object {
        fun trackPushNotification(intent: Intent, activity: Activity) {
            // A missing flag reads as false, so intents that were not opened from a push send
            // nothing, and the null check keeps the !! on extras from throwing.
            if (intent.extras != null && intent.extras!!.getBoolean("isOpenedFromPush")) {
                val campaignId = intent.getStringExtra("campaignId")
                val campaignLaunchId = intent.getStringExtra("campaignLaunchId")
                TomoService.getInstance().recordPushOpen(
                    object : Responder<TomoResponse>(activity) {
                        override fun failure(message: String?) {}

                        override fun success(`object`: TomoResponse) {}
                    },
                    campaignId,
                    campaignLaunchId,
                    SharedPreferencesUtils.getCloudMessagingRegistrationId(activity)
                )
            }
        }
    }
}
