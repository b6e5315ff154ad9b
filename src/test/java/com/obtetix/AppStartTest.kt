/*
 * Robolectric tests of the app's first launch with MainNavActivity.OPEN_EXTRA_KEY set. They check
 * that the sales feed loads from Shop.server, that a recreated activity keeps one SalesFragment,
 * and that a refused connection shows a toast and the empty-list text. They also check that each
 * bottom tab shows its root fragment and that back pops a pushed fragment.
 */
package com.obtetix

import com.obtetix.util.TomoService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowToast
import org.junit.After
import org.junit.Test
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AppStartTest {
    @After
    fun tearDown() = closeApps()

    @Test
    fun startShowsTheSalesFeedFromTheShopServer() {
        Shop.server
        val activity = launchApp { it.putExtra(MainNavActivity.OPEN_EXTRA_KEY, true) }
        val root = activity.window.decorView
        Shop.waitFor("the sales feed") { Shop.texts(root).any { it.contains("MODERN LIGHTING", ignoreCase = true) } }
    }

    @Test
    fun aRecreatedAppKeepsItsTabsStacks() {
        Shop.server
        val app = recreate(launchApp { it.putExtra(MainNavActivity.OPEN_EXTRA_KEY, true) })
        // Recreation must restore the tab's stack rather than add a second SalesFragment.
        assertEquals(1, app.supportFragmentManager.fragments.count { it is SalesFragment })
    }

    @Test
    fun aFailedLoadShowsTheErrorInsteadOfCrashing() {
        // Binding port 0 takes a free loopback port, and closing it at once leaves a port with no
        // listener, so the load is refused.
        val closed = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        // The base URL is read from this property; the finally restores the Shop server's URL for
        // the tests that follow.
        System.setProperty(TomoService.BASE_URL_PROPERTY, "http://127.0.0.1:$closed/")
        try {
            val activity = launchApp { it.putExtra(MainNavActivity.OPEN_EXTRA_KEY, true) }
            Shop.waitFor("the load error") { ShadowToast.getTextOfLatestToast()?.contains("refused") == true }
            assertTrue(Shop.texts(activity.window.decorView).contains("No items match your search."))
        } finally {
            System.setProperty(TomoService.BASE_URL_PROPERTY, Shop.server.baseUrl())
        }
    }

    @Test
    fun tabsSwitchAndBackPopsATabsStack() {
        Shop.server
        val activity = launchApp { it.putExtra(MainNavActivity.OPEN_EXTRA_KEY, true) } as MainNavActivity
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Each tab must show only its root fragment; ending on home leaves home's stack ready for
        // the push below.
        for ((item, root) in listOf(R.id.action_browse to "BrowseFragment", R.id.action_favorites to "FavoritesFragment",
                R.id.action_cart to "OrderFragment", R.id.action_settings to "AccountFragment", R.id.action_home to "SalesFragment")) {
            nav.selectedItemId = item
            Shop.waitFor("the $root tab") { shownFragments(activity) == listOf(root) }
        }
        activity.pushFragment(SaleFragment().apply { arguments = android.os.Bundle().apply { putString("SALE_URL_EXTRA_KEY", Shop.server.baseUrl() + "sales/last-call.json") } })
        Shop.waitFor("the sale") { shownFragments(activity) == listOf("SaleFragment") }
        // Back pops the pushed sale off the home tab's stack instead of leaving the app.
        activity.onBackPressed()
        Shop.waitFor("the home tab again") { shownFragments(activity) == listOf("SalesFragment") }
    }
}
