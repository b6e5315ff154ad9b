/*
 * Holds a notification's optional message and image URL plus a required deeplink.
 */
package com.obtetix.notifications.Model

data class NotificationContent(var message:String?,var image_url:String?,var deeplink:String)
