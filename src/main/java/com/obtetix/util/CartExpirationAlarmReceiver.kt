/*
 * Handles the expiration broadcast by posting a high-priority notification that opens the cart
 * through LinkDispatcherActivity when tapped. onReceive does nothing if the context is null.
 * Otherwise it builds the tap intent, makes sure the notification channel exists and then posts.
 * Any exception along the way is logged and not thrown out of the receiver.
 */
package com.obtetix.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obtetix.LinkDispatcherActivity
import com.obtetix.R

class CartExpirationAlarmReceiver : BroadcastReceiver() {

    /**
     * This value is both the channel id and its user-visible name. The builder and
     * createNotificationChannel must use the same value.
     */
    val channelId = "News"

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            showCartExpirationNotification(it)
        }
    }

    private fun showCartExpirationNotification(context : Context) {
        try {
            val pendingIntent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                PendingIntent.getActivity(context, 0, cartIntent(context), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            } else {
                PendingIntent.getActivity(context, 0, cartIntent(context), PendingIntent.FLAG_UPDATE_CURRENT)
            }

            // The five minutes in this text matches the lead time CartExpirationAlarm subtracts
            // before scheduling.
            val notificationText = "Your order will expire in 5 minutes. Continue shopping!"
            var notificationTitle = "Home Goods"

            var builder = NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE)

            // On API 26 and later, a notification posted to a channel that does not exist is not
            // shown, so the channel is created before notify. Calling this again for an existing
            // channel does not make a duplicate.
            createNotificationChannel(context)

            with(NotificationManagerCompat.from(context)) {
                // Because the id is always 0, each new expiration notification replaces the
                // previous one instead of stacking.
                notify(0, builder.build())
            }
        } catch (e: Exception) {
            TomoExceptionLogger.logException(e)
        }
    }

    private fun cartIntent(context : Context) : Intent {
        val intent = Intent(context, LinkDispatcherActivity::class.java)
        // The cart path goes in as intent data for LinkDispatcherActivity to route.
        intent.data = Uri.parse("tomo://www.homegoods.example/cart")
        return intent
    }

    private fun createNotificationChannel(context: Context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, channelId, importance)
            // Register the channel with the system
            val notificationManager: NotificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
