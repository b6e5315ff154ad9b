/*
 * Forwards each notification call straight to TomoService and hands the caller's Responder along
 * with it, so results arrive through the Responder's callbacks and not as return values; it keeps
 * no state of its own.
 */
package com.obtetix.notifications.Repository

import com.obtetix.model.Sale
import com.obtetix.model.TomoResponse
import com.obtetix.notifications.Model.NotificationRequest
import com.obtetix.notifications.Model.NotificationResponse
import com.obtetix.util.Responder
import com.obtetix.util.TomoService

class NotificationsRepository(private val tomoService: TomoService) {

    fun getNotifications(params: NotificationRequest, responder: Responder<NotificationResponse>) {
        tomoService.getNotifications(params, responder)
    }

    fun fetchSaleByID(saleID: String, responder: Responder<Sale>){
        // TomoService takes the responder before the ID here, unlike the other two calls.
        tomoService.fetchSaleById(responder, saleID)
    }

    fun postNotificationOpened(campaignId: String, campaignLaunchId: String, responder: Responder<TomoResponse>) {
        tomoService.postNotificationOpened(campaignId, campaignLaunchId, responder)
    }
}
