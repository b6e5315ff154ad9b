/*
 * Builds the account screen's list of rows from the cached account details and a notification
 * flag, and rebuilds it whenever either changes. Details are fetched from TomoService on resume
 * and on activation. The same fetch asks the notification view model for the inbox, whose observer
 * reports through sendNotifyMessage whether anything is unread. The NOTIFY_NEWS_NOTIFICATIONS
 * local broadcast sets the flag that lights the Notifications row. Rows push screens through
 * whichever navigation host the activity is, and logout clears local, cookie and sign-in state
 * before broadcasting NOTIFY_LOGOUT.
 */
package com.obtetix.account

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.login.LoginManager
import com.google.firebase.auth.FirebaseAuth
import com.obtetix.AboutMenuFragment
import com.obtetix.BaseFragment
import com.obtetix.CustomerSupportFragment
import com.obtetix.HeaderListAdapter
import com.obtetix.MainActivity
import com.obtetix.MainNavActivity
import com.obtetix.MenuOptionItem
import com.obtetix.R
import com.obtetix.RecentlyViewedFragment
import com.obtetix.SpacerItem
import com.obtetix.model.AccountDetails
import com.obtetix.notifications.Model.NotificationRequest
import com.obtetix.notifications.NotificationsFragment
import com.obtetix.notifications.Repository.NotificationsRepository
import com.obtetix.notifications.ViewModel.NotificationViewModel
import com.obtetix.notifications.ViewModel.NotificationViewModelFactory
import com.obtetix.util.Responder
import com.obtetix.util.SharedPreferencesUtils
import com.obtetix.util.TomoService
import com.obtetix.util.network.NetworkTask

/**
 * The Account tab: who is signed in and their credits, then the account's screens and logout.
 */
class AccountFragment : BaseFragment() {
    /**
     * Null until the first successful fetch and again after logout; while it is null, the name and
     * credit rows are left out.
     */
    private var details: AccountDetails? = null
    /**
     * Set only by the broadcast receiver, and passed as the Notifications row's highlight flag.
     */
    private var notify = false

    private val notifyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A missing intent or extra counts as false, which clears the highlight.
            notify = intent?.getBooleanExtra("NOTIFY", false) ?: false
            showOptions()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered here and unregistered in onDestroyView, so broadcasts arrive only while the
        // view exists.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(notifyReceiver, IntentFilter("NOTIFY_NEWS_NOTIFICATIONS"))
        return inflater.inflate(R.layout.about_menu, container, false)
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(notifyReceiver)
        super.onDestroyView()
    }

    /**
     * Created on first use rather than at construction, because requireActivity throws before the
     * fragment is attached.
     */
    private val inbox by lazy {
        ViewModelProvider(this, NotificationViewModelFactory(NotificationsRepository(TomoService.getInstance()), requireActivity()))
            .get(NotificationViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showOptions()
        // The tab's badge and the Notifications row light up while the inbox holds anything sent
        // after the last visit to it.
        inbox.notificationList.observe(viewLifecycleOwner) { page ->
            val lastRead = SharedPreferencesUtils.getLastNotificationInboxRead(activity).lastRead
            // For example, with lastRead 100, a page holding sent_at 90 and 120 reports true; an
            // empty page reports false.
            inbox.sendNotifyMessage(page.notifications.any { it.sent_at > lastRead })
        }
    }

    override fun activateFragment() {
        // Refreshes when the tab is activated, as onResume does.
        fetchAccountDetails()
    }

    override fun onResume() {
        super.onResume()
        fetchAccountDetails()
    }

    private fun fetchAccountDetails() {
        // With no stored e-mail, neither details nor notifications are requested.
        if (SharedPreferencesUtils.getEmail(activity) == null) return
        TomoService.getInstance().fetchAccountDetails(object : Responder<AccountDetails>(activity) {
            override fun success(result: AccountDetails) {
                // Cached in preferences before the list is rebuilt with the new values.
                SharedPreferencesUtils.saveAccountDetails(result, activity)
                details = result
                showOptions()
            }
        })
        // Requested right after the details call, without waiting for its answer.
        inbox.getNotifications(NotificationRequest())
    }

    /**
     * Pushes onto MainNavActivity's stack or swaps the fragment in MainActivity; under any other
     * host, the tap does nothing.
     */
    private fun push(fragment: Fragment) {
        (activity as? MainNavActivity)?.pushFragment(fragment) ?: (activity as? MainActivity)?.swapFragment(fragment)
    }

    private fun showOptions() {
        // Returns when the view is gone, e.g. a network answer that arrives after onDestroyView.
        val listView = view?.findViewById<ListView>(R.id.basic_list_view) ?: return
        val items = ArrayList<HeaderListAdapter.Item>()
        details?.let {
            // The name falls back to the stored e-mail, then to empty text; these header rows have
            // an empty click action.
            items.add(MenuOptionItem(it.user_name ?: SharedPreferencesUtils.getEmail(activity) ?: "", false) {})
            // Missing credits show as zero, e.g. "Available credits: $0.00".
            items.add(MenuOptionItem("Available credits: $" + (it.available_credits ?: "0.00"), false) {})
            items.add(MenuOptionItem("Pending credits: $" + (it.pending_credits ?: "0.00"), false) {})
            items.add(SpacerItem())
        }
        items.add(MenuOptionItem("Order history", false) { push(AccountOrderHistoryFragment()) })
        items.add(MenuOptionItem("Notifications", notify) { push(NotificationsFragment()) })
        items.add(MenuOptionItem("Recently viewed", false) { push(RecentlyViewedFragment()) })
        items.add(MenuOptionItem("Invite friends", false) { push(AccountShareFragment()) })
        items.add(MenuOptionItem("Email preferences", false) { push(AccountPreferencesFragment()) })
        items.add(MenuOptionItem("Customer support", false) { push(CustomerSupportFragment()) })
        items.add(MenuOptionItem("About", false) { push(AboutMenuFragment()) })
        items.add(SpacerItem())
        items.add(MenuOptionItem("Log out", false) { logout() })
        // A new adapter replaces the old one on every rebuild.
        listView.adapter = HeaderListAdapter(requireContext(), 0, items)
    }

    /** Forgets the user here and in the sign-in services; MainNavActivity then shows the wall. */
    private fun logout() {
        val context = requireContext()
        // Order: local preferences first, then network cookies and the cart count, then the
        // Facebook and Firebase sessions, and the broadcast last so that receivers act on a
        // signed-out state.
        SharedPreferencesUtils.logout(context)
        NetworkTask.clearCookieStore()
        NetworkTask.resetCartCount()
        LoginManager.getInstance().logOut()
        FirebaseAuth.getInstance().signOut()
        details = null
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("NOTIFY_LOGOUT"))
    }
}
