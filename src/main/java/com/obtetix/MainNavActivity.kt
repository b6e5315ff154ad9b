/*
 * Hosts the app's five bottom-navigation tabs, each with its own fragment back stack run by a
 * FragNavController that draws into the content frame and calls back here on every tab switch and
 * push or pop. onCreate wires the controller, the bottom bar listeners, three local broadcast
 * receivers and three app-wide Observable updaters, then routes any incoming deeplink dispatch or
 * URI. The updaters feed update(), which drives the cart badge and the holiday look of the browse
 * tab. The tab index constants, the bottom bar's item order and the root fragment factory must
 * stay aligned, because menu items and item views are looked up by those indices. Receivers and
 * observers registered in onCreate are removed again in onDestroy.
 */
package com.obtetix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavLogger
import com.ncapdevi.fragnav.FragNavSwitchController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import com.ncapdevi.fragnav.tabhistory.UniqueTabHistoryStrategy
import com.obtetix.account.AccountFragment
import com.obtetix.checkout.OrderFragment
import com.obtetix.model.HolidayMenu
import com.obtetix.model.Order
import com.obtetix.util.AppInitializer
import com.obtetix.util.CartExpirationAlarm
import com.obtetix.util.DeeplinkDispatch
import com.obtetix.util.DispatchBuilder
import com.obtetix.util.DispatchRunner
import com.obtetix.util.HolidayMenuUpdater
import com.obtetix.util.OrderCompleteUpdater
import com.obtetix.util.OrderUpdater
import com.obtetix.util.SharedPreferencesUtils
import com.obtetix.util.TomoExceptionLogger
import com.obtetix.util.UriToIntentMapper
import com.obtetix.util.onboarding.HolidayOnboardingEventFactory
import com.obtetix.util.onboarding.OnboardingController
import com.obtetix.util.onboarding.OnboardingKey
import com.obtetix.util.riskified.RiskifiedUtils
import com.obtetix.util.session.PushNotificationCampaignTracker
import java.util.Observable
import java.util.Observer

class MainNavActivity : BaseActionBarActivity(),
        BaseFragment.FragmentNavigation,
        FragNavController.TransactionListener,
        FragNavController.RootFragmentListener, Observer {

    /**
     * Must match the number of INDEX_ constants, since the controller asks getRootFragment for
     * each index from 0 up to this count minus one.
     */
    override val numberOfRootFragments = 5
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Built in the init block with this activity, so it exists before onCreate hands it a deeplink
     * intent.
     */
    private val mMapper :UriToIntentMapper

    /**
     * Recomputed on each holiday menu update and used only to decide whether holiday onboarding
     * starts.
     */
    private var holidayFlag: Boolean = false

    companion object {

        val TAG = "MainNavActivity"

        /**
         * Positions in both the controller's stacks and the bottom bar's menu and item views; the
         * code relies on the two orders being the same.
         */
        const val INDEX_SALES = 0
        const val INDEX_BROWSE = 1
        const val INDEX_FAVORITES = 2
        const val INDEX_CART = 3
        const val INDEX_ACCOUNT = 4

        private const val NOTIFY_NEWS_NOTIFICATIONS_BOTTOM_NAV = "NOTIFY_NEWS_NOTIFICATIONS_BOTTOM_NAV"
        private const val NOTIFY_LOGOUT = "NOTIFY_LOGOUT"
        private const val BOTTOM_NAVIGATION_NOTIFY = "BOTTOM_NAVIGATION_NOTIFY"
        const val OPEN_EXTRA_KEY = "OPEN_EXTRA_KEY"
        const val DEEPLINK_DISPATCH_EXTRA = "DEEPLINK_DISPATCH_EXTRA"
    }

    /**
     * Created at construction with the support fragment manager, so it must be initialized in
     * onCreate before any tab is switched.
     */
    private val fragNavController = FragNavController(supportFragmentManager, R.id.content_frame)

    private val badgeNotifyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A missing intent or extra counts as false and hides the account tab's notification
            // dot.
            setSettingsBadge(intent?.getBooleanExtra("NOTIFY", false) ?: false)
        }
    }

    private val notifyLogout = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            showSignupWall()
        }
    }

    private val bottomNavigationNotify = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            setNavigationBottomVisible(intent?.getBooleanExtra(BOTTOM_NAVIGATION_NOTIFY, false) ?: false)
        }
    }

    private var toolbar: ActionBar? = null

    // Each activity puts its badges on its own tab views.
    private var badge: View? = null
    /**
     * Inflated lazily on the first settings badge broadcast and added to the account tab's item
     * view; null until then, which makes adjustNotificationsBadge do nothing.
     */
    var badgeNotifications: View? = null

    init {
        mMapper = UriToIntentMapper(this, DispatchBuilder())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each of these registrations is paired with an unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(badgeNotifyReceiver, IntentFilter(NOTIFY_NEWS_NOTIFICATIONS_BOTTOM_NAV))
        LocalBroadcastManager.getInstance(this).registerReceiver(notifyLogout, IntentFilter(NOTIFY_LOGOUT))
        LocalBroadcastManager.getInstance(this).registerReceiver(bottomNavigationNotify, IntentFilter(BOTTOM_NAVIGATION_NOTIFY))

        PushNotificationCampaignTracker.trackPushNotification(intent, this)

        Log.d("START", "MainNavAct onCreate")

        setContentView(R.layout.bottom_nav)

        toolbar = supportActionBar
        toolbar?.elevation = 0f

        fragNavController.transactionListener = this
        fragNavController.rootFragmentListener = this

        // Eager creation builds all five root fragments during initialize, so stacks such as the
        // sales stack below already hold their root.
        fragNavController.createEager = true
        fragNavController.fragNavLogger = object : FragNavLogger {
            override fun error(message: String, throwable: Throwable) {
                Log.e(TAG, message, throwable)
            }
        }

        fragNavController.fragmentHideStrategy = FragNavController.HIDE
        // Every switch requested through this strategy selects the home item on the bottom bar,
        // whatever index is passed.
        fragNavController.navigationStrategy = UniqueTabHistoryStrategy(object : FragNavSwitchController {
            override fun switchTab(index: Int, transactionOptions: FragNavTransactionOptions?) {
                findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_home
            }
        })

        // Starts on the sales tab, or restores the stacks saved by onSaveInstanceState when a
        // bundle is given.
        fragNavController.initialize(0, savedInstanceState)

        // Only a fresh start selects home here, so a restored activity keeps the tab the user had.
        if (savedInstanceState == null) {
            findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_home
        }
        fragNavController.executePendingTransactions()

        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener { tabId ->
            adjustNotificationsBadge(false)

            when (tabId.itemId) {
                R.id.action_home -> fragNavController.switchTab(INDEX_SALES)
                R.id.action_browse -> fragNavController.switchTab(INDEX_BROWSE)
                R.id.action_favorites -> fragNavController.switchTab(INDEX_FAVORITES)
                R.id.action_cart -> fragNavController.switchTab(INDEX_CART)
                R.id.action_settings -> {
                    fragNavController.switchTab(INDEX_ACCOUNT)
                    adjustNotificationsBadge(true)
                }
            }

            // Lets the now visible root or top fragment refresh itself after the switch.
            val fragment = fragNavController.currentFrag as? BaseFragment
            fragment?.activateFragment()

            true
        }

        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemReselectedListener {
            // Tapping the tab already shown pops its stack back to the root fragment.
            fragNavController.clearStack()
        }

        appStartup()

        // The cart badge view is created here hidden, before any order update can arrive and set a
        // count.
        setCartBadge(0)
        OrderUpdater.addObserver(this)
        OrderCompleteUpdater.addObserver(this)
        HolidayMenuUpdater.addObserver(this)

        val deeplinkDispatch = intent.getParcelableExtra<DeeplinkDispatch>(DEEPLINK_DISPATCH_EXTRA)

        if (deeplinkDispatch !== null) { // did we enter via an external dispatch?
            handleDeeplinkDispatch(deeplinkDispatch)
        } else { // just refresh our sales feed
            (fragNavController.getStack(INDEX_SALES)?.get(0) as? SalesFragment)?.apply {
                refreshSales()
            }
        }

        RiskifiedUtils.configureRiskified(application)

        // Clear utm params from preferences
        val writePref = getSharedPreferences("UTMPreferences", Context.MODE_PRIVATE).edit()
        writePref.clear()
        writePref.apply()

        Log.d("CC", "Checking for Deep Linking!")

        val data = intent.data
        // A URI in the launch intent is handed to the mapper after the dispatch extra has been
        // handled.
        if (data != null) {

            Log.d("CC", "Deep Linking!")
            mMapper.dispatchDLIntent(intent)
        }
    }

    override fun onPause() {
        super.onPause()
        // The cart expiration alarm is armed only while the activity is in the background and
        // cancelled again in onResume.
        CartExpirationAlarm.setExpirationAlarm(this)
    }

    override fun onResume() {
        super.onResume()
        CartExpirationAlarm.cancelAlarm(this)
    }


    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(badgeNotifyReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyLogout)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bottomNavigationNotify)
        // The app-wide updaters would otherwise keep this activity and update it when dead.
        OrderUpdater.deleteObserver(this)
        OrderCompleteUpdater.deleteObserver(this)
        HolidayMenuUpdater.deleteObserver(this)
        super.onDestroy()
    }

    /**
     * Runs app initialization, then shows the signup wall when no email is stored unless the
     * launch intent marks a first open.
     */
    private fun appStartup() {
        AppInitializer(this).initialize()
        val firstOpen = intent.getBooleanExtra(OPEN_EXTRA_KEY, false)
        if (SharedPreferencesUtils.getEmail(applicationContext) == null && !firstOpen) {
            showSignupWall()
        }
        // The up arrow is shown only when the current tab is not at its root fragment.
        supportActionBar?.setDisplayHomeAsUpEnabled(!fragNavController.isRootFragment)
        firebaseAnalytics = Firebase.analytics
    }

    /**
     * Switches to the dispatch's tab, checks the matching menu item by the same index, then shows
     * the requested fragment on that tab.
     */
    fun handleDeeplinkDispatch(dispatch: DeeplinkDispatch) {
        val tab = dispatch.tab

        // switch to the specified tab
        fragNavController.switchTab(tab)
        findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.getItem(dispatch.tab).isChecked = true

        // `popup` over our desired dispatch fragment
        val desiredFragment = DispatchRunner.buildFragment(dispatch.item)

        desiredFragment?.let {
            // A sales target clears the stack and reloads the root sales fragment with the item's
            // URL instead of pushing a second one; a cart target only clears back to its root
            // order fragment; anything else is pushed on top.
            if (desiredFragment.javaClass == SalesFragment::class.java) {
                fragNavController.clearStack()
                val salesFragment = fragNavController.currentFrag as? SalesFragment
                salesFragment?.apply {
                    refreshSales(dispatch.item.url)
                }
            } else if (desiredFragment.javaClass == OrderFragment::class.java) {
                fragNavController.clearStack()
            } else {
                fragNavController.pushFragment(desiredFragment, null)
            }
        }
    }

    /**
     * Executing pending transactions makes the cleared stack take effect before this returns.
     */
    fun clearStack() {
        fragNavController.clearStack()
        fragNavController.executePendingTransactions()
    }

    fun returnToSales() {
        // Checks the menu item directly, so the item-selected listener above does not run for this
        // switch.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.getItem(INDEX_SALES).isChecked = true
        fragNavController.switchTab(INDEX_SALES)
    }

    override fun onBackPressed() {
        val fragment = fragNavController.currentFrag

        // A fragment that returns false from handleBackPress has consumed the press; any other
        // fragment, or a missing one, lets the stack pop, and at a root where nothing can pop the
        // activity's default back handling runs.
        if ((fragment as? BaseFragment)?.handleBackPress() ?: true) {
            if (!fragNavController.popFragment()) {
                super.onBackPressed()
            }
        }
    }

    override fun pushFragment(fragment: Fragment?) {
        fragNavController.pushFragment(fragment)
    }

    fun popFragment(popDepth: Int = 1) {
        fragNavController.popFragments(popDepth)
    }

    /**
     * Returns the fragment one below the given one in the current stack; for a root fragment
     * (index 0) or one not in the stack (index -1) getOrNull gets a negative index and returns
     * null.
     */
    fun getNavParentFragment(fragment: Fragment): Fragment? {
        val fragIndex = fragNavController.currentStack?.indexOf(fragment) ?: return null
        return fragNavController.currentStack?.getOrNull(fragIndex - 1)
    }

    override fun getRootFragment(index: Int): Fragment {
        when (index) {
            INDEX_SALES -> return SalesFragment()
            INDEX_BROWSE -> return BrowseFragment()
            INDEX_FAVORITES -> return FavoritesFragment()
            INDEX_CART -> return OrderFragment()
            INDEX_ACCOUNT -> return AccountFragment()
        }
        // Any index outside 0 to 4 is a programming error and throws.
        throw IllegalStateException("Unknown index requested")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the tab stacks into the same bundle that initialize reads back in onCreate.
        fragNavController.onSaveInstanceState(outState)
    }

    override fun onTabTransaction(fragment: Fragment?, index: Int) {
        dismissKeyboard()
        // Besides the up arrow, every tab switch closes the keyboard and any running onboarding.
        supportActionBar?.setDisplayHomeAsUpEnabled(showBackButtonForFragment(fragment) && !fragNavController.isRootFragment)
        dismissOnboarding()
    }

    override fun onFragmentTransaction(fragment: Fragment?, transactionType: FragNavController.TransactionType) {
        supportActionBar?.setDisplayHomeAsUpEnabled(showBackButtonForFragment(fragment) && !fragNavController.isRootFragment)
        dismissOnboarding()
    }

    /**
     * Fragments that are not a BaseFragment default to showing the back button.
     */
    private fun showBackButtonForFragment(fragment: Fragment?): Boolean {
        return ((fragment as? BaseFragment)?.showsBackButton() ?: true)
    }

    /**
     * Dispatches on which updater fired, checked by identity; an order value that is not an Order,
     * or a completion value that is not true, changes nothing.
     */
    override fun update(observable: Observable, o: Any) {

        if (observable === OrderUpdater && o is Order) {
            val order = o
            var itemCount = 0

            // The badge shows total units, not lines: two items with quantities 2 and 3 give 5.
            for (item in order.order_items) {
                itemCount += item.quantity
            }

            setCartBadge(itemCount)
        } else if (observable === OrderCompleteUpdater && o is Boolean && o) {
            setCartBadge(0)
        } else if (observable === HolidayMenuUpdater) {
            setHolidayMenu(o as? HolidayMenu)
        }
    }

    private fun setCartBadge(count: Int) {

        // The badge view is inflated once and attached to the cart tab's item view, the first
        // child of the bottom bar being the menu view that holds the item views.
        if (badge == null) {
            val v = findViewById<BottomNavigationView>(R.id.bottom_navigation).getChildAt(0)
            val bottomNavigationMenuView = v as BottomNavigationMenuView
            // The badge is added on top of the cart tab's item view.
            val tab = bottomNavigationMenuView.getChildAt(INDEX_CART)
            badge = LayoutInflater.from(this).inflate(R.layout.badge, findViewById(R.id.bottom_navigation), false)

            val itemView = tab as BottomNavigationItemView
            itemView.addView(badge)
        }

        // Zero or negative counts hide the badge; counts up to 10 show the number, and 11 and
        // above show a plus sign.
        if (count <= 0) {
            badge?.visibility = View.GONE
        } else {
            val num = if (count > 10) "+" else count.toString()

            val badgeText = badge?.findViewById<TextView>(R.id.badge_text)
            badgeText?.text = num
            badge?.visibility = View.VISIBLE
        }
    }

    private fun setSettingsBadge(notify: Boolean) {

        // Posts the work to the UI thread, since it touches views.
        runOnUiThread {
            val v = findViewById<BottomNavigationView>(R.id.bottom_navigation).getChildAt(0)
            val bottomNavigationMenuView = v as BottomNavigationMenuView
            val tab = bottomNavigationMenuView.getChildAt(INDEX_ACCOUNT)
            val itemView = tab as BottomNavigationItemView

            // Inflated and attached only once; later calls just toggle visibility.
            if (badgeNotifications == null) {
                badgeNotifications = LayoutInflater.from(this).inflate(R.layout.badge_notify, findViewById(R.id.bottom_navigation), false)

                Log.d("NOTIFICATION", "Created badgeNotifications $badgeNotifications")

                itemView.addView(badgeNotifications)

                Log.d("NOTIFICATION", "Added badgeNotifications $badgeNotifications to view $itemView")
            }

            Log.d("NOTIFICATION", "CALLING $badgeNotifications VISIBILITY")

            badgeNotifications?.visibility = if (!notify) View.GONE else View.VISIBLE
        }
    }

    private fun setNavigationBottomVisible(visible: Boolean) {
        runOnUiThread {
            try {
                findViewById<BottomNavigationView>(R.id.bottom_navigation).visibility = if (visible)
                    View.GONE
                else
                    View.VISIBLE
            } catch (e: Exception) {
                TomoExceptionLogger.logException(e)
            }
        }
    }

    private fun setHolidayMenu(menu: HolidayMenu?) {

        val bottomNav = findViewById<BottomNavigationView>(R.id.bottom_navigation).menu
        val browse = bottomNav.findItem(R.id.action_browse)
        // A null menu or a false flag restores the plain browse icon and title.
        val text = if (menu?.holidayFlag == true) {
            holidayFlag = true
            browse.setIcon(R.drawable.icon_gift)
            "Holiday"
        } else {
            holidayFlag = false
            browse.setIcon(R.drawable.icon_browse)
            "Browse"
        }
        browse.title = text

        // Onboarding starts only for a logged-in user while the holiday flag is set, and may start
        // again on later updates.
        if (loggedIn() && holidayFlag){
            handleHolidayOnboarding()
        }
    }

    override fun showBlockingProgressLoader() {
        findViewById<RelativeLayout>(R.id.progress_indicator).visibility = View.VISIBLE
    }

    override fun hideBlockingProgressLoader() {
        findViewById<RelativeLayout>(R.id.progress_indicator).visibility = View.GONE
    }

    /**
     * Returns null instead of letting an IndexOutOfBoundsException from the controller reach the
     * caller.
     */
    fun currentFragment(): Fragment? {
        return try {
            fragNavController.currentFrag
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }

    /**
     * Holds the latest holiday onboarding, so that tab and fragment transactions can finish it
     * through dismissOnboarding.
     */
    private var onboardingController: OnboardingController? = null

    /**
     * Takes the browse and account item views from the bottom bar's menu view by their tab
     * indices, builds the holiday events around them, and replaces any earlier controller with a
     * new one keyed for holiday onboarding.
     */
    private fun handleHolidayOnboarding(): Boolean{
        val browseTab: View
        val accountTab: View

        val browseTabContainer = findViewById<BottomNavigationView>(R.id.bottom_navigation).getChildAt(0)
        browseTab = (browseTabContainer as ViewGroup).getChildAt(INDEX_BROWSE)

        val accountTabContainer = findViewById<BottomNavigationView>(R.id.bottom_navigation).getChildAt(0)
        accountTab = (accountTabContainer as ViewGroup).getChildAt(INDEX_ACCOUNT)

        val onboardingEvents = HolidayOnboardingEventFactory.events(this@MainNavActivity, browseTab, accountTab)

        onboardingController = OnboardingController(this@MainNavActivity,
                onboardingEvents,
                OnboardingKey.HOLIDAY_2019_ONBOARDING_KEY)

        // Start onboarding
        return onboardingController!!.startOnboarding()
    }

    private fun dismissOnboarding() {
        // Does nothing when no onboarding was started.
        onboardingController?.finishOnboarding()
    }

    /**
     * Only acts once the notification badge exists with margin layout params; a selected account
     * tab shifts it up by a top margin of -20, an unselected one puts it back at 0, and the right
     * margin stays 13 either way.
     */
    private fun adjustNotificationsBadge(isSelected: Boolean) {
        if (badgeNotifications != null &&
                badgeNotifications!!.layoutParams is ViewGroup.MarginLayoutParams) {
            val layoutParams = badgeNotifications!!.layoutParams
            val marginLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
            marginLayoutParams.setMargins(0, if (isSelected) -20 else 0, 13, 0)
            badgeNotifications!!.requestLayout()
        }
    }
}
