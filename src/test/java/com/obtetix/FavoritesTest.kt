/*
 * Robolectric tests for the favorites and recently-viewed lists of MainNavActivity. Each test
 * signs a user in, seeds favorites or viewed products through TomoService and waits for each
 * answer with ask. It then switches the bottom navigation tab and drives the list's sort, filter
 * and MANAGE controls. Results are checked twice: against the texts drawn on screen, and against
 * the server's record for that user through Shop.server.user. deleteTheTopKeepingTheSecondPage
 * holds the shared steps for the two paging tests.
 */
package com.obtetix

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obtetix.util.TomoService
import com.obtetix.util.network.NetworkTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class FavoritesTest {
    @After
    fun tearDown() {
        closeApps()
        // Cookies are cleared after each test so the next test's sign-in does not start from this
        // test's cookies.
        NetworkTask.clearCookieStore()
    }

    @Test
    fun filterSortAndRemoveFavorites() {
        val app = launchPastTheWall()
        signIn(app, "favorites@example.com")
        // Favorites are seeded in a known order (5001, then 5003, then brand 3), and each call is
        // awaited before the next one starts, so the list order below is predictable.
        for (v in listOf(5001, 5003)) ask<Boolean>(app) { TomoService.getInstance().toggleFavoriteProduct(v, it) }
        ask<Boolean>(app) { TomoService.getInstance().toggleFavoriteBrand(3, it) }
        app.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_favorites
        val screen = app.window.decorView
        // Only the three seeded names are kept, in the order they appear on screen, so headers and
        // other labels cannot break the list comparisons.
        fun names() = Shop.texts(screen).filter { it in listOf("Oakline", "Arc Floor Lamp", "Tripod Floor Lamp") }
        // The expected order is the reverse of the seeding order: brand 3 came last and is shown
        // first, then Tripod Floor Lamp (5003), then the other lamp (5001).
        Shop.waitFor("the favorites") { names() == listOf("Oakline", "Tripod Floor Lamp", "Arc Floor Lamp") }
        val favorites = app.supportFragmentManager.fragments.first { it is FavoritesFragment }
        pickInSheet(favorites, R.id.filters_view, "Brands")
        Shop.waitFor("the brands only") { names() == listOf("Oakline") }
        // The filter goes back to All before sorting, so the price sort has all three favorites to
        // order.
        pickInSheet(favorites, R.id.filters_view, "All")
        pickInSheet(favorites, R.id.sort_view, "Highest Price")
        // Highest Price puts the two lamps dearest first, with the brand after them.
        Shop.waitFor("the dearest first") { names() == listOf("Arc Floor Lamp", "Tripod Floor Lamp", "Oakline") }
        pickInSheet(favorites, R.id.sort_view, "Recently Started")
        // Only the brand's last place is asserted under Recently Started; the two lamps' order is
        // not checked.
        Shop.waitFor("the brand still last") { names().last() == "Oakline" }

        (favorites as FavoritesFragment).onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.menu_manage))
        // In MANAGE mode a tap selects the row, and the delete button's label counts the selected
        // rows.
        clickText(screen, "Tripod Floor Lamp")
        clickText(screen, "DELETE 1 ITEM")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Both conditions must hold: the server's count falls from 3 to 2 and the screen drops the
        // row. A list that only changes on screen will not pass.
        Shop.waitFor("the favorite removed") { Shop.server.user("favorites@example.com").favorites.size == 2 && names() == listOf("Arc Floor Lamp", "Oakline") }
        // Favorite entries are read with index 1 as the product id string, so no entry may still
        // carry 5003.
        assertTrue(Shop.server.user("favorites@example.com").favorites.none { it[1] == "5003" })
    }

    @Test
    fun removeAndTurnRecentlyViewedOffAndOn() {
        val app = launchPastTheWall()
        signIn(app, "viewed@example.com")
        // Products are built with only their ids set, which is all addRecentlyViewed needs here.
        val viewed = listOf(1001, 1002, 1005).map { com.obtetix.model.Product().apply { id = it } }
        ask<com.obtetix.model.TomoResponse>(app) { TomoService.getInstance().addRecentlyViewed(viewed, it) }
        app.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_settings
        val screen = app.window.decorView
        Shop.waitFor("the account tab") { findText(screen, "Recently viewed") != null }
        clickText(screen, "Recently viewed")
        fun names() = Shop.texts(screen).filter { it.endsWith("Lamp") || it.endsWith("Chair") }
        // The server keeps viewed ids newest first (1005, 1002, 1001), so the chair (1005) heads
        // the list and the arc lamp (1001) ends it.
        Shop.waitFor("the viewed products") { names() == listOf("Oak Dining Chair", "Tripod Floor Lamp", "Arc Floor Lamp") }
        val recent = app.supportFragmentManager.fragments.first { it is RecentlyViewedFragment } as RecentlyViewedFragment
        val user = Shop.server.user("viewed@example.com")

        recent.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.menu_manage))
        clickText(screen, "Tripod Floor Lamp")
        clickText(screen, "DELETE 1 ITEM")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Tripod Floor Lamp is 1002, so removing it leaves the server list at 1005 then 1001,
        // still newest first.
        Shop.waitFor("the item removed") { user.recentlyViewed == listOf(1005, 1001) && names() == listOf("Oak Dining Chair", "Arc Floor Lamp") }

        clickText(screen, "Turn off recently viewed")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        Shop.waitFor("tracking off") { !user.recentlyViewedEnrolled && findText(screen, "Recently viewed is turned off") != null }
        // Turning tracking off empties the history on the server as well as on screen.
        assertTrue(user.recentlyViewed.isEmpty() && names().isEmpty())
        clickText(screen, "Turn on recently viewed")
        // Turning tracking on again shows the empty-state text instead of the old products.
        Shop.waitFor("tracking on") { user.recentlyViewedEnrolled && findText(screen, "Products you view show up here") != null }
    }

    /** Loads the list's second page, deletes its top item through MANAGE, and finds the second page's item still listed. */
    private fun deleteTheTopKeepingTheSecondPage(screen: android.view.View, list: android.widget.ListView, fragment: androidx.fragment.app.Fragment,
                                                 top: String, last: String, removed: () -> Boolean) {
        // Scrolling to the last item makes the list load its second page before anything is
        // deleted.
        scrollTo(list, last)
        fragment.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.menu_manage))
        // The list jumps back to row 0 so that the top item is drawn and clickText can find it.
        list.setSelection(0)
        Shop.waitFor("the top") { findText(screen, top) != null }
        clickText(screen, top)
        clickText(screen, "DELETE 1 ITEM")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The caller's server-side check decides when the delete has gone through.
        Shop.waitFor("the item removed", condition = removed)
        // Scrolling to the same item again fails if the delete reloaded the list with only its
        // first page.
        scrollTo(list, last)
    }

    @Test
    fun aSecondPageOfFavoritesLoadsAndStaysAfterADelete() {
        val app = launchPastTheWall()
        signIn(app, "manyfavorites@example.com")
        // 16 products, 4 brands and then 5003 make 21 favorites. A full first page of 20 leaves
        // exactly one item for page 2, which single() requires.
        for (v in 5013..5028) ask<Boolean>(app) { TomoService.getInstance().toggleFavoriteProduct(v, it) }
        for (b in 1..4) ask<Boolean>(app) { TomoService.getInstance().toggleFavoriteBrand(b, it) }
        ask<Boolean>(app) { TomoService.getInstance().toggleFavoriteProduct(5003, it) }
        // Page 2 holds the oldest favorite, a product, and its name is the item the helper scrolls
        // to.
        val last = (ask<com.obtetix.model.Favorites>(app) { TomoService.getInstance().fetchFavorites(it, 2) }.result!!.favoriteItems.single() as com.obtetix.model.Product).name
        app.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_favorites
        val screen = app.window.decorView
        Shop.waitFor("the first page") { findText(screen, "Tripod Floor Lamp") != null }
        // 5003 was favorited last, so Tripod Floor Lamp is the top row, and deleting it takes the
        // server's count from 21 to 20.
        deleteTheTopKeepingTheSecondPage(screen, screen.findViewById(R.id.favorites_list_view), app.supportFragmentManager.fragments.first { it is FavoritesFragment },
            "Tripod Floor Lamp", last) { Shop.server.user("manyfavorites@example.com").favorites.size == 20 }
        // Un-favoriting on a product screen drops that row alone, whichever page it came from.
        val list = screen.findViewById<FavoritesListView>(R.id.favorites_list_view)
        val shown = list.items
        (app.supportFragmentManager.fragments.first { it is FavoritesFragment } as FavoritesFragment).setItemFavorited(shown.last(), false)
        assertEquals(shown.dropLast(1), list.items)
    }

    @Test
    fun aSecondPageOfRecentlyViewedLoadsAndStaysAfterADelete() {
        val app = launchPastTheWall()
        signIn(app, "manyviewed@example.com")
        // 21 products (1005 to 1025): the first page of 20 leaves the oldest, 1005 (Oak Dining
        // Chair), alone on page 2.
        val viewed = (1005..1025).map { com.obtetix.model.Product().apply { id = it } }
        ask<com.obtetix.model.TomoResponse>(app) { TomoService.getInstance().addRecentlyViewed(viewed, it) }
        app.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_settings
        val screen = app.window.decorView
        Shop.waitFor("the account tab") { findText(screen, "Recently viewed") != null }
        clickText(screen, "Recently viewed")
        Shop.waitFor("the first page") { findText(screen, "Pillar Floor Lamp") != null }
        // Pillar Floor Lamp is the newest view and so the top row; deleting it takes the history
        // from 21 to 20.
        deleteTheTopKeepingTheSecondPage(screen, screen.findViewById(R.id.recentlyViewedListView), app.supportFragmentManager.fragments.first { it is RecentlyViewedFragment },
            "Pillar Floor Lamp", "Oak Dining Chair") { Shop.server.user("manyviewed@example.com").recentlyViewed.size == 20 }
    }
}
