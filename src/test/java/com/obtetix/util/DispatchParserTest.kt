/*
 * Checks how links to the shop's site are turned into a tab index, a screen title and a JSON URL
 * on the service's base URL. It also checks that hosts that only contain the site's name are
 * refused. route reduces each result to a triple, so a single assertEquals compares all three
 * values, and it gives null when no route is found.
 */
package com.obtetix.util

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DispatchParserTest {
    private val base = TomoService.getInstance().baseUrl

    private fun route(link: String): Triple<Int, String, String?>? =
        DispatchParser.deepLink(Uri.parse(link))?.let { Triple(it.tab, it.item.itemTitle, it.item.url) }

    @Test
    fun linksOfTheShopsSiteGoToTheirTabAndScreen() {
        val site = "https://www.homegoods.example"
        assertEquals(Triple(1, "store", base + "stores/lighting.json"), route("$site/stores/lighting"))
        assertEquals(Triple(0, "sales", base + "sales.json"), route("$site/sales"))
        assertEquals(Triple(1, "store", base + "sales/holiday.json"), route("$site/sales/holiday"))
        // The query string is kept after the .json suffix.
        assertEquals(Triple(0, "sale", base + "sales/last-call.json?open=1"), route("$site/sales/last-call?open=1"))
        assertEquals(Triple(0, "product", base + "sales/last-call/steel-console-table.json"), route("$site/sales/last-call/steel-console-table"))
        assertEquals(Triple(3, "cart", base + "cart.json"), route("$site/cart"))
        // A screen with no server data gets an empty URL.
        assertEquals(Triple(0, "showroom", ""), route("$site/iconic"))
        assertEquals(Triple(0, "web", base + "about"), route("$site/about"))
    }

    @Test
    fun otherHostsAreNotRouted() {
        // A longer host that merely starts with the site's name is refused, and so is one with
        // extra letters in front.
        assertNull(route("https://www.homegoods.example.evil.test/about"))
        assertNull(route("https://xhomegoods.example/about"))
    }
}
