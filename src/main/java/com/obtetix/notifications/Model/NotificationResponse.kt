/*
 * Carries one page of notifications with its page number, page size and total page count.
 */
package com.obtetix.notifications.Model

data class NotificationResponse(val page:Int,val per_page:Int,val page_count:Int,val notifications:List<ToMoUserNotification> )
