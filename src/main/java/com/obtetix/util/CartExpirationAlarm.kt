/*
 * Schedules a one-shot wakeup alarm that sends a broadcast to CartExpirationAlarmReceiver five
 * minutes before a stored order expiration time. Callers must call setOrderExpiration before
 * setExpirationAlarm, because a null expiration makes scheduling return early. The alarm manager
 * and pending intent stay in this singleton so that a later schedule or cancelAlarm can cancel the
 * previous alarm.
 */
package com.obtetix.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.util.Date

object CartExpirationAlarm {

    private var alarmManager : AlarmManager? = null
    private var alarmIntent : PendingIntent? = null

    private var orderExpiration : Date? = null

    fun setExpirationAlarm(context: Context) {
        try {
            orderExpiration ?: return

            // Clears any alarm set by an earlier call before a new one is built.
            alarmManager?.let {
                it.cancel(alarmIntent!!)
            }

            alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, CartExpirationAlarmReceiver::class.java)
            alarmIntent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            } else {
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }

            // This is the time from now to the alert point. An expiration 20 minutes away gives
            // 1,200,000 - 300,000 = 900,000 ms. One 3 minutes away gives a negative value, so no
            // alarm is set.
            val triggerTime = timeUntilExpiration(orderExpiration!!) - millisBeforeExpiration()

            // We should only set an alarm if we have a trigger time in the *future*
            // Ignore this otherwise
            if(triggerTime > 0) {
                alarmManager?.let {
                    // ELAPSED_REALTIME_WAKEUP counts from boot, so the delay is added to
                    // elapsedRealtime, and the device wakes to deliver the alarm.
                    it.set(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + triggerTime,
                            alarmIntent!!
                    )
                }
            }
        } catch(e: Exception) {
            TomoExceptionLogger.logException(e)
        }
    }

    fun cancelAlarm(context: Context) {
        alarmManager?.let {
            it.cancel(alarmIntent!!)
        }
    }

    fun setOrderExpiration(date : Date?) {
        orderExpiration = date
    }

    private fun timeUntilExpiration(date : Date) : Long {
        return date.time - Date().time
    }

    private fun millisBeforeExpiration() : Long {
        return 5 * 60 * 1000
    }
}
