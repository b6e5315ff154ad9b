/*
 * Each test calls TomoService against the shop server through ask, which blocks until the
 * Responder's callback has run. It then asserts on the parsed models or on the server's own
 * records. setUp starts the server, clears cookies so that every test begins signed out, and
 * builds a bare Activity for the responders. Tests that need a user sign in with the same Facebook
 * body the app sends.
 */
package com.obtetix.util

import android.app.Activity
import android.net.Uri
import com.obtetix.Shop
import com.obtetix.ask
import com.obtetix.model.BrowseMenu
import com.obtetix.model.Product
import com.obtetix.model.Sale
import com.obtetix.model.Sales
import com.obtetix.model.Store
import com.obtetix.model.TomoResponse
import com.obtetix.model.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TomoServiceTest {
    private val service = TomoService.getInstance()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        Shop.server
        com.obtetix.util.network.NetworkTask.clearCookieStore()
        // A plain Activity is enough here, because the responders only need an activity to be
        // built with.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun signIn(email: String) {
        val params = """{"uid":"fb-$email","first_name":"Ada","last_name":"Byron","info":{"email":"$email"},"user_session":{}}"""
        // The assertion reports a failed sign-in as a test failure instead of a null pointer.
        assertTrue(ask<UserSession>(activity) { service.loginWithFacebookUser(it, params) }.result != null)
    }

    @Test
    fun salesFeedSortsLiveSalesIntoNewAndEnding() {
        val sales = ask<Sales>(activity) { service.fetchSales(it) }.result!!
        // The server splits live sales into new and ending lists and sorts each in a fixed order,
        // which these lists check.
        assertEquals(listOf("Modern Lighting", "Nordhaus Store"), sales.new_sales.map { it.name })
        assertEquals(listOf("Oakline Furniture", "Last Call"), sales.ending_sales.map { it.name })
        assertEquals(2, sales.banners.size)
    }

    @Test
    fun saleFromASiteLinkCarriesItsProducts() {
        // The site path is moved onto the service's base URL with .json added, and the query
        // string stays at the end.
        val url = service.formatDeeplinkURLString(Uri.parse("https://www.homegoods.example/sales/modern-lighting?open=1"), ".json")
        assertEquals(service.baseUrl + "sales/modern-lighting.json?open=1", url)
        val sale = ask<Sale>(activity) { service.fetchSale(it, url) }.result!!
        assertEquals(20, sale.products.size)
        // The sale's dates come back parsed into Dates, with the end after the start.
        assertTrue(sale.sale_end.after(sale.sale_start))
    }

    @Test
    fun productComesWithVariationsPhotosAndStock() {
        val stub = Product().apply { id = 1001 }
        val product = ask<Product>(activity) { service.fetchProductById(it, stub) }.result!!
        assertEquals("Arc Floor Lamp", product.name)
        // The sold_out flags follow the order of the variations.
        assertEquals(listOf(false, true, false), product.variations.map { it.sold_out })
        assertEquals(3, product.photos_full.size)
        assertEquals(false, product.limited_quantity)
    }

    @Test
    fun storeFiltersByFacetAndPriceAndCountsTags() {
        val store = ask<Store>(activity) { service.fetchStoreWithPath(it, "lighting") }.result!!
        assertEquals(20, store.product_sales.size)
        // The filter key names a facet by its index in brackets, and its value is a tag id. The
        // answer names that same tag as the color facet's target.
        val black = ask<Store>(activity) { service.fetchStore(it, store, 1, hashMapOf("facets[1]" to "101")) }.result!!
        assertEquals(setOf("Arc Floor Lamp", "Nordhaus Pendant"), black.product_sales.map { it.name }.toSet())
        val colors = black.facet_filters.first { it.facet.name == "color" }
        assertEquals(101, colors.target_facet_tag.id)
        // A price filter passes its ceiling as a number.
        val cheap = ask<Store>(activity) { service.fetchFacets(it, store, 1, hashMapOf("price[max]" to 60)) }.result!!
        assertEquals(setOf("Brass Table Lamp", "Globe Table Lamp"), cheap.product_sales.map { it.name }.toSet())
    }

    @Test
    fun browseMenuListsCategoriesAndThemes() {
        val menu = ask<BrowseMenu>(activity) { service.fetchBrowseMenu(it) }.result!!
        assertEquals(listOf("lighting", "furniture"), menu.categoriesMenu.map { it.path })
        assertEquals(2, menu.categoriesMenu[0].subcategories.size)
        assertEquals(listOf("Black & Metal", "Warm Woods"), menu.themesMenu.map { it.name })
    }

    @Test
    fun togglingAFavoriteChangesTheServersState() {
        signIn("fav@example.com")
        // The first toggle answers true and adds the product to the server's record for this user.
        // The second toggle answers false and removes it.
        assertEquals(true, ask<Boolean>(activity) { service.toggleFavoriteProduct(5001, it) }.result)
        assertEquals(1, Shop.server.user("fav@example.com").favorites.size)
        assertEquals(false, ask<Boolean>(activity) { service.toggleFavoriteProduct(5001, it) }.result)
        assertTrue(Shop.server.user("fav@example.com").favorites.isEmpty())
    }

    @Test
    fun serverDatesKeepTheOffsetOfTheirOwnDaylightSavingPeriod() {
        val zone = java.util.TimeZone.getDefault()
        // The default zone is changed for the whole process, so it is restored in finally for the
        // tests that follow.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"))
        try {
            // Half a year from now lies in the other daylight-saving period than today.
            val sent = java.util.Date((System.currentTimeMillis() / 1000 + 182L * 86400) * 1000)
            // The date is written as UTC with no offset, so DateAdapter must read it as UTC
            // whatever the default zone or daylight-saving period is.
            val utc = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            val gson = com.google.gson.GsonBuilder().registerTypeAdapter(java.util.Date::class.java, com.obtetix.model.DateAdapter()).create()
            // Date equality compares instants, so any shift of an hour when parsing would fail
            // here.
            assertEquals(sent, gson.fromJson("\"" + utc.format(sent) + "\"", java.util.Date::class.java))
        } finally {
            java.util.TimeZone.setDefault(zone)
        }
    }

    @Test
    fun networkTaskTurnsErrorAnswersIntoFailures() {
        // 401: no one is signed in
        assertTrue(ask<Any>(activity) { service.fetchAccountDetails(it as Responder<com.obtetix.model.AccountDetails>) }.unauthorized)
        // 428: Facebook sign-in without an e-mail
        val noEmail = """{"uid":"fb-1","info":{"email":""},"user_session":{}}"""
        // The failure message is taken from the server's 428 answer, which names the missing
        // field.
        assertEquals("Required Fields: user_session[email]", ask<Any>(activity) { service.loginWithFacebookUser(it, noEmail) }.failure)
        // The remaining calls need a session, so their failures come from the answer's body and
        // not from a 401.
        signIn("errors@example.com")
        // an "error" body
        assertEquals("Please enter an amount", ask<Any>(activity) { service.applyCredit("lots", it as Responder<com.obtetix.model.Order>) }.failure)
        // status: false
        assertEquals("That can't be favorited", ask<Boolean>(activity) { service.toggleFavoriteBrand(999, it) }.failure)
        // a fire-and-forget call succeeds with a plain TomoResponse
        assertFalse(ask<TomoResponse>(activity) { service.recordPushOpen(it, "900", "1", "token") }.result == null)
    }
}
