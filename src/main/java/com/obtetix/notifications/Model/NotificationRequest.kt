/*
 * Describes a paging request that defaults to page 1 with 5 items per page.
 */
package com.obtetix.notifications.Model

data class NotificationRequest(val page:Int = 1, val perPage:Int = 5)
