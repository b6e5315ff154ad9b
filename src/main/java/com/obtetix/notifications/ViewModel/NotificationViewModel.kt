/*
 * Connects the notification screen to the repository: each call is wrapped in an anonymous
 * Responder built with the current activity, and a non-null success or a failure message is posted
 * to the LiveData fields the UI observes. postValue lets these callbacks update from a background
 * thread. The class also turns posted-date strings into short labels, pulls a sale ID out of a URL
 * path, and broadcasts an unread flag within the app.
 */
package com.obtetix.notifications.ViewModel

import android.app.Activity
import android.content.Intent
import android.text.format.DateUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.obtetix.model.Sale
import com.obtetix.model.TomoResponse
import com.obtetix.notifications.Model.NotificationRequest
import com.obtetix.notifications.Model.NotificationResponse
import com.obtetix.notifications.Repository.NotificationsRepository
import com.obtetix.util.Responder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The model outlives a recreated activity, so its fragment hands it the current one each time. */
class NotificationViewModel(private val repository: NotificationsRepository, var activity: Activity) : ViewModel() {

    /**
     * Only a non-null success replaces this value, so a null response leaves the previous list in
     * place.
     */
    val notificationList: MutableLiveData<NotificationResponse> = MutableLiveData()
    val errorMessage: MutableLiveData<String> = MutableLiveData()
    val notificationSale: MutableLiveData<Sale> = MutableLiveData()
    val saleMessage: MutableLiveData<String> = MutableLiveData()

    private val NOTIFY_NEWS_NOTIFICATIONS = "NOTIFY_NEWS_NOTIFICATIONS"
    private val NOTIFY_NEWS_NOTIFICATIONS_BOTTOM_NAV = "NOTIFY_NEWS_NOTIFICATIONS_BOTTOM_NAV"
    private val NOTIFY = "NOTIFY"

    fun getNotifications(params: NotificationRequest) {
        repository.getNotifications(params, object : Responder<NotificationResponse>(activity){
            override fun success(response: NotificationResponse?) {
                response?.let {
                    notificationList.postValue(it)
                }
            }

            // The message is posted to errorMessage first, and then the base Responder's own
            // failure handling runs.
            override fun failure(message: String?) {
                errorMessage.postValue(message)
                super.failure(message)
            }
        })
    }

    fun fetchSaleById(saleID: String) {
        repository.fetchSaleByID(saleID, object: Responder<Sale>(activity){
            override fun success(response: Sale?) {
                response?.let {
                    notificationSale.postValue(it)
                }
            }

            // Sale failures go to saleMessage, not errorMessage, so observers can tell which
            // request failed.
            override fun failure(message: String?) {
                saleMessage.postValue(message)
                super.failure(message)
            }
        })
    }

    fun postNotificationOpened(campaignId: String, campaignLaunchId: String){
        repository.postNotificationOpened(campaignId, campaignLaunchId, object: Responder<TomoResponse>(activity){
            // Only success is overridden and its result is ignored; failures use the base
            // Responder's handling.
            override fun success(tomoResponse: TomoResponse) {
                //nothing here
            }
        })
    }


    enum class WhenDidItHappen {
        Yesterday,Today,Older
    }

    /**
     * On API levels below 26 the input comes back unchanged, and a string that won't parse yields
     * "". For example, a parsed time of today at 14:05 gives "Today, 2:05 PM", and an older date
     * such as the 3rd of October gives "oct. 3rd".
     */
    fun getDateWhenNotificationWasPosted(date:String): String {

        var pinnedDate = date

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val format = SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH)
            try {
                val newDate = format.parse(date)

                // Today is checked first, so isYesterday only runs for dates that are not today.
                pinnedDate = if (DateUtils.isToday(newDate.time)) {
                    getWhenItHappen(newDate, WhenDidItHappen.Today)
                } else if (isYesterday(newDate)) {
                    getWhenItHappen(newDate, WhenDidItHappen.Yesterday)
                } else {
                    getWhenItHappen(newDate, WhenDidItHappen.Older)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                pinnedDate = ""
            }
        }
        return  pinnedDate
    }

    /**
     * The labels are built from the enum's own names ("Today", "Yesterday"), and time and month
     * use the default locale and time zone.
     */
    private fun getWhenItHappen(date: Date, whenDidItHappen: WhenDidItHappen): String {

        var pinnedDate = ""

        when(whenDidItHappen){
            WhenDidItHappen.Yesterday -> {
                pinnedDate = WhenDidItHappen.Yesterday.toString()
            }
            WhenDidItHappen.Today -> {
                val time = WhenDidItHappen.Today.toString()
                val tm = SimpleDateFormat("h:mm a").format(date)
                pinnedDate = "$time, $tm"
            }
            WhenDidItHappen.Older -> {

                val dateFormat = SimpleDateFormat("MMM")
                val dateDay = SimpleDateFormat("d").format(date)
                val displayDate = getDay(dateDay.toInt(), date)
                // The month abbreviation is lowercased and joined to the suffixed day with ". ".
                pinnedDate = dateFormat.format(date).toString().lowercase(Locale.getDefault()) + ". $displayDate"
            }
        }
        return pinnedDate
    }

    /**
     * Comparing yyyyMMdd strings ignores the time of day, so 00:01 and 23:59 of yesterday both
     * match. Below API 24 the result is always false.
     */
    private fun isYesterday(date: Date): Boolean {
        val yesterday = Calendar.getInstance()
        yesterday.add(Calendar.DAY_OF_YEAR, -1)

        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            //SAMPLE date EX: Tue Oct 27 13:22:24 +0000 2020
            val day = SimpleDateFormat("yyyyMMdd")
            return day.format(date) == day.format(yesterday.time)
        }else{
            false
        }
    }

    /**
     * dayl is indexed by day of month 1–31, and index 0 is never used by a real day. 1, 21 and 31
     * give "st", 2 and 22 give "nd", 3 and 23 give "rd", and 11–13 give "th"; for example, 22
     * gives "22nd". Below API 26 the bare number is returned.
     */
    private fun getDay(day: Int, date: Date): String {
        var dateSuffix: String
        val dayl = arrayOf(
            "th", "st", "nd", "rd", "th",
            "th", "th", "th", "th", "th",
            "th", "th", "th", "th", "th",
            "th", "th", "th", "th", "th",
            "th", "st", "nd", "rd", "th",
            "th", "th", "th", "th", "th",
            "th", "st"
        )

        dateSuffix = day.toString()

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            dateSuffix = SimpleDateFormat("d").format(date) + dayl[day]
        }
        return dateSuffix
    }

    fun hasSaleID(url: String?):Pair<Boolean,Long>{

        var hasSaleID = false
        var saleID = 0L

        try {

            if(url == null){
                return Pair(hasSaleID, saleID)
            }

            val parts: List<String> = url.split("?")

            if (parts.size <= 1) {
                return Pair(hasSaleID, saleID)
            }

            val cropped = parts.first()
            val splitAgain = cropped.split("/")

            if (splitAgain.size < 5) {
                return Pair(hasSaleID, saleID)
            }

            // The path needs exactly five pieces with a positive last one. A last piece that isn't
            // numeric or is beyond Int range throws and is caught, which leaves the defaults.
            if (splitAgain.size == 5 && splitAgain[4].toInt() > 0) {
                hasSaleID = true
                saleID = splitAgain[4].toLong()
            }

        }catch (ex: Exception){
            // we already set the defaults above
        }



        return Pair(hasSaleID, saleID)
    }

    /**
     * The same flag is sent under two actions, so receivers registered for either one get it.
     * Delivery stays within the app and uses the current activity as context.
     */
    fun sendNotifyMessage(notify: Boolean) {
        var intent = Intent(NOTIFY_NEWS_NOTIFICATIONS)
        intent.putExtra(NOTIFY, notify)
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)

        intent = Intent(NOTIFY_NEWS_NOTIFICATIONS_BOTTOM_NAV)
        intent.putExtra(NOTIFY, notify)
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
    }

}
