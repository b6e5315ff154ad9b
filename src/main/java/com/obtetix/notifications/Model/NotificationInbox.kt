/*
 * Pairs an optional email with the date the inbox was last read.
 */
package com.obtetix.notifications.Model

import java.util.Date

data class NotificationInbox (var lastRead:Date, var email:String?)
