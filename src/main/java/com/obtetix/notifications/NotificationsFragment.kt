/*
 * Shows the user's notification inbox as a paged list and opens the linked sale when a row is
 * tapped. onCreate builds the view model and its observers, and onActivityCreated then requests
 * the first page, so every page result comes back through the notificationList observer. That
 * observer sorts each page newest first, marks where already-read rows begin, and either builds
 * the adapter or appends rows to it. The last-read point is kept in shared preferences and
 * compared against each row's sent_at to decide whether a header is shown. Scrolling the list
 * requests further pages until the response's page_count is passed.
 */
package com.obtetix.notifications

import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.obtetix.BaseActionBarActivity
import com.obtetix.BaseFragment
import com.obtetix.HeaderListAdapter
import com.obtetix.MainNavActivity
import com.obtetix.R
import com.obtetix.SaleFragment
import com.obtetix.model.Sale
import com.obtetix.notifications.Model.NotificationInbox
import com.obtetix.notifications.Model.NotificationRequest
import com.obtetix.notifications.Model.ToMoUserNotification
import com.obtetix.notifications.Repository.NotificationsRepository
import com.obtetix.notifications.ViewModel.NotificationViewModel
import com.obtetix.notifications.ViewModel.NotificationViewModelFactory
import com.obtetix.util.InfiniteScrollListener
import com.obtetix.util.SharedPreferencesUtils
import com.obtetix.util.TomoService

class NotificationsFragment : BaseFragment() {
    /**
     * These three are overwritten from every response, so they always describe the most recently
     * loaded page.
     */
    private var pageCount: Int = 0
    private var pageIndex: Int = 0
    private var perPage: Int =20
    private var notificationList: View? = null
    private var emptyWarning: View? = null
    private lateinit var viewModel: NotificationViewModel
    /**
     * Set by processNotifications and read by each row when it renders, so one value applies to
     * every row shown.
     */
    private var hasNews = false
    /**
     * Loaded once in onActivityCreated and not reloaded after a new read point is saved, so rows
     * stay counted as new for the life of this view.
     */
    private var notificationInboxLasRead: NotificationInbox? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run in onCreate so the lateinit viewModel exists before onActivityCreated
        // calls getNotifications.
        setupNotificationScreen()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.notification_list, container, false)
        val emptyAction = rootView.findViewById<Button>(R.id.empty_action)
        emptyAction.setOnClickListener{ backToHome() }
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This is read before the first request so processNotifications compares rows against the
        // stored point and not the one it is about to write.
        notificationInboxLasRead = SharedPreferencesUtils.getLastNotificationInboxRead(activity)
        notificationList = view?.findViewById(R.id.notification_list_view)
        emptyWarning = view?.findViewById(R.id.emptyResults)
        // pageIndex is still 0 here, so the first request asks for page 0, and the response's page
        // then replaces it.
        viewModel.getNotifications(NotificationRequest(pageIndex))
    }

    private fun setupNotificationScreen() {
        startLoading()
        viewModel  = ViewModelProvider(
            this, NotificationViewModelFactory(
                NotificationsRepository(TomoService.getInstance()),
                activity!!
            )
        ).get(NotificationViewModel::class.java).also { it.activity = activity!! }

        viewModel.notificationList.observe(this, { notifications ->
            pageCount = notifications.page_count
            pageIndex = notifications.page
            perPage = notifications.per_page
            val notificationsList: List<ToMoUserNotification> = notifications.notifications  ?: emptyList()
            // Any emission with no rows hides the list and shows the empty view.
            if (notificationsList.isNullOrEmpty()){
                notificationList?.visibility = View.GONE
                emptyWarning?.visibility = View.VISIBLE
                finishLoading()
                return@observe
            }
            // Newest first matters: processNotifications takes first() as the new read point and
            // flags the first row at or before the old one.
            inflateListView(processNotifications(notificationsList.sortedByDescending { it.sent_at }))
            if (isVisible) viewModel.sendNotifyMessage(false)
            finishLoading()
        })

        viewModel.errorMessage.observe(this, {
            finishLoading()
        })
        viewModel.notificationSale.observe(this, { sale ->
            sendToNotificationDetail(sale)
        })
        viewModel.saleMessage.observe(this, {
            finishLoading()
            showCouldNotGetStoreIDMessage()
        })
    }

    private fun processNotifications(notifications: List<ToMoUserNotification>): MutableList<HeaderListAdapter.Item> {
        val list = mutableListOf<HeaderListAdapter.Item>()
        if (notifications.isEmpty()) return list
        // Example: with lastRead at 10:00 and rows sent at 12:00, 11:00, 09:00 and 08:00, hasNews
        // is true, and the 09:00 row gets isFirstReadOne, so its header marks where the read rows
        // begin.
        hasNews = notifications.any { notification ->
            notification.sent_at > notificationInboxLasRead?.lastRead
        }
        val notificationsNotReadYet = notifications.any { it.sent_at <= notificationInboxLasRead?.lastRead }
        if (notificationsNotReadYet){
            val firstNotificationWellRead = notifications.first { it.sent_at <= notificationInboxLasRead?.lastRead }
            firstNotificationWellRead.isFirstReadOne = true
        }
        //Add all notifications to list
        notifications.forEach { notification ->
            val item = SetupLayoutItem(notification)
            list.add(item)
        }
        // After the sort this is the newest sent_at on the page.
        val lastNotificationDate = notifications.first().sent_at
        val email = SharedPreferencesUtils.getEmail(activity)

        // The read point moves only while the fragment is visible, so a load that finishes off
        // screen leaves the items counted as new, and only with the first page, which holds the
        // newest; a later page would move it back.
        if (isVisible && pageIndex <= 1) {
            SharedPreferencesUtils.setLastNotificationInboxRead(NotificationInbox(lastNotificationDate,email), activity)
        }
        return list
    }

    private fun inflateListView(items: MutableList<HeaderListAdapter.Item>) {
        activity?.let { activity ->
            val notificationsListView = requireView().findViewById<ListView>(R.id.notification_list_view)
            // A later page goes below the rows already shown; the first page builds the adapter.
            val shown = notificationsListView.adapter as? HeaderListAdapter
            // Example: page 2 is appended to the current adapter; page 0 or 1, or a list with no
            // adapter yet, builds a new adapter and attaches a new scroll listener.
            if (pageIndex > 1 && shown != null) {
                shown.addAll(items)
                return
            }
            val listAdapter = HeaderListAdapter(activity, 0, items)
            notificationsListView.adapter = listAdapter
            setOnScrollListener(notificationsListView)
        }
    }

    private fun goToNotification(notification: ToMoUserNotification) {
        startLoading()
        val dataToParse = notification.content?.deeplink
        // A deeplink counts only when it yields a valid id greater than zero.
        val (validSaleId, saleId) = viewModel.hasSaleID(dataToParse)
        if(!validSaleId || saleId <= 0) {
            finishLoading()
            showCouldNotGetStoreIDMessage()
        } else {
            // The sale arrives through the notificationSale observer, which opens SaleFragment; a
            // failure arrives through saleMessage.
            viewModel.fetchSaleById(saleId.toString())
            //post to Api - open
            viewModel.postNotificationOpened(notification.push_notification_campaign_id.toString(), notification.id.toString())
        }
    }

    /**
     * This is reached both from a deeplink with no usable id and from the saleMessage observer.
     */
    private fun showCouldNotGetStoreIDMessage() {
        activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle("Oops!")
            builder.setMessage("Sorry, we couldn't find this sale.")
            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            val dialog = builder.create()
            dialog.show()
        }
    }

    private fun backToHome() {
        // The cast requires the host activity to be a MainNavActivity.
        val activity = activity as MainNavActivity
        activity.runOnUiThread {
            activity.clearStack()
            activity.returnToSales()
        }
    }

    private fun sendToNotificationDetail(sale: Sale) {
        val activity: MainNavActivity = activity as MainNavActivity
        val saleFragment = SaleFragment()
        val bundle = Bundle()
        // SaleFragment reads the sale from its arguments under the "sale" key, so Sale must be
        // Serializable.
        bundle.putSerializable("sale", sale)
        saleFragment.arguments = bundle
        activity.pushFragment(saleFragment)
    }

    private fun setOnScrollListener(listView: ListView?) {
        // The listener takes perPage as it stands when the adapter is built.
        listView?.setOnScrollListener(object : InfiniteScrollListener(perPage) {
            override fun loadMore(page: Int, totalItemsCount: Int) {
                val baseActivity = activity as BaseActionBarActivity
                baseActivity.showBlockingProgressLoader()
                // The blocking loader is shown first and hidden again here when there is nothing
                // left to load; with pageCount 3, a request for page 4 sends nothing.
                if (page > pageCount) {
                    baseActivity.hideBlockingProgressLoader()
                    return
                }
                viewModel.getNotifications(NotificationRequest(page))
            }
        })
    }

    private inner class SetupLayoutItem(var notification: ToMoUserNotification) : HeaderListAdapter.ListItem() {

        override fun getView(inflater: LayoutInflater, convertView: View?, parent: ViewGroup?): View {
            // A new view is inflated for every call and convertView is ignored, so no recycled row
            // carries over another row's header, image or click handler.
            val itemView = inflater.inflate(R.layout.notification_item, null)
            setupNotificationItem(notification, itemView)
            return itemView
        }

        private fun setupNotificationItem(notification: ToMoUserNotification?, itemView: View) {
            if (notification != null) {
                val headerText = itemView.findViewById<View>(R.id.notification_item_header)
                // The header shows only on the single flagged row, and only when the loaded rows
                // include at least one newer than the stored read point.
                if(headerText != null && hasNews && notification.isFirstReadOne ==true){
                    headerText.visibility = View.VISIBLE
                }else{
                    headerText!!.visibility=View.GONE
                }
                itemView.visibility = View.VISIBLE
                val imageView = itemView.findViewById<ImageView>(R.id.notification_image_view)
                // The old bitmap is cleared before Glide loads the image, and the tag holds the
                // URL being loaded.
                imageView.setImageBitmap(null)
                imageView.tag = notification.content?.image_url
                Glide.with(activity!!).load(notification.content?.image_url).into(imageView)
                activity!!.windowManager.defaultDisplay.getSize(Point())
                itemView.findViewById<TextView>(R.id.date).text = viewModel.getDateWhenNotificationWasPosted(notification.sent_at.toString())
                itemView.findViewById<TextView>(R.id.description).text = notification.content?.message
                // A tap starts the deeplink lookup for this row's notification.
                itemView.setOnClickListener{ goToNotification(notification) }
            }
            else {
                itemView.visibility = View.INVISIBLE
                itemView.setOnClickListener{}

            }
        }
    }




}
