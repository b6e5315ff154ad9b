/*
 * Holds one sent notification whose content may be null and whose two read flags can be changed
 * after creation.
 */
package com.obtetix.notifications.Model

import java.util.Date

data class ToMoUserNotification(
    val id:Int,
    val sent_at:Date,
    val push_notification_campaign_id:Int,
    val content:NotificationContent?,
    var isRead:Boolean,
    var isFirstReadOne:Boolean
)
