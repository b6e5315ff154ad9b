/*
 * Robolectric tests for MainActivity, each started from a bare host Activity after a sign-in. One
 * test walks the navigation drawer through a store, the account screen, order history, recently
 * viewed and browse, and checks which fragments are visible after each step. Another recreates the
 * activity and counts its SalesFragments. A third opens the activity twice and expects a different
 * tooltip each time. Every test reads Shop.server and clears cookies before signing in.
 */
package com.obtetix

import android.content.Intent
import android.widget.ListView
import com.obtetix.util.network.NetworkTask
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MainActivityTest {
    @After
    fun tearDown() = closeApps()

    @Test
    fun theDrawerListsTheStoresAndOpensThem() {
        Shop.server
        NetworkTask.clearCookieStore()
        // A plain Activity gives signIn a context and gives MainActivity's intent an activity to
        // start from.
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        signIn(host, "drawer@example.com")
        val main = open(Intent(host, MainActivity::class.java)) as MainActivity
        val drawer = main.findViewById<ListView>(R.id.left_drawer)
        // Each call builds a fresh row from the adapter and reads its label, so drawer rows are
        // found whether or not they have been laid out.
        fun label(i: Int) = drawer.adapter.getView(i, null, drawer).findViewById<android.widget.TextView>(R.id.drawer_option_textview).text.toString()
        // first throws if no row carries that label, which fails the test at the click that needed
        // it.
        fun position(name: String) = (0 until drawer.adapter.count).first { label(it) == name }
        // Store entries appear in the drawer only after their data arrives, so the test waits for
        // one before it clicks.
        Shop.waitFor("the stores in the drawer") { (0 until drawer.adapter.count).any { label(it) == "NORDHAUS" } }
        drawer.performItemClick(null, position("NORDHAUS"), 0)
        Shop.waitFor("the store") { findText(main.window.decorView, "Nordhaus Pendant") != null }
        drawer.performItemClick(null, position("ACCOUNT"), 0)
        Shop.waitFor("the account screen") { findText(main.window.decorView, "Order history") != null }
        clickText(main.window.decorView, "Order history")
        Shop.waitFor("the order history") { main.supportFragmentManager.fragments.any { it is com.obtetix.account.AccountOrderHistoryFragment && it.isVisible } }
        drawer.performItemClick(null, position("RECENTLY VIEWED"), 0)
        Shop.waitFor("recently viewed") { main.supportFragmentManager.fragments.any { it is RecentlyViewedFragment } }
        // Of all the fragments added along the way, only RecentlyViewedFragment may still be
        // visible.
        assertEquals(listOf("RecentlyViewedFragment"), main.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName })
        drawer.performItemClick(null, position("BROWSE"), 0)
        Shop.waitFor("every product") { findText(main.window.decorView, "Arc Floor Lamp") != null }
        // Scrolling to Pillar Floor Lamp checks that browse can reach products beyond its first
        // page.
        scrollTo(storeList(main.supportFragmentManager.fragments.last { it is StoreFragment }), "Pillar Floor Lamp")
    }

    @Test
    fun aRecreatedMainActivityKeepsOneSalesFragment() {
        Shop.server
        NetworkTask.clearCookieStore()
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        signIn(host, "recreated@example.com")
        val main = recreate(open(Intent(host, MainActivity::class.java)))
        // After recreation exactly one SalesFragment must exist, so the restored fragment is not
        // joined by a second one.
        assertEquals(1, main.supportFragmentManager.fragments.count { it is SalesFragment })
    }

    @Test
    fun theTooltipsShowFavoritesThenRecentlyViewed() {
        Shop.server
        NetworkTask.clearCookieStore()
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        signIn(host, "tooltips@example.com")
        ask<Boolean>(host) { com.obtetix.util.TomoService.getInstance().toggleFavoriteProduct(5001, it) }
        val windows = android.view.WindowManagerGlobal.getInstance()
        // Each pass opens MainActivity afresh and expects the next tooltip in turn, and closes the
        // apps before the next launch.
        for (tooltip in listOf("Your Favorites are here", "Products you viewed are in Recently Viewed")) {
            open(Intent(host, MainActivity::class.java))
            // All window roots are searched, so a tooltip drawn in its own window is found as well
            // as one in the activity's decor view.
            Shop.waitFor(tooltip) { windows.viewRootNames.any { findText(windows.getRootView(it), tooltip) != null } }
            closeApps()
        }
    }
}
