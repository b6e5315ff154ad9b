/*
 * Robolectric tests for the sale and product screens of a MainNavActivity launched past the wall.
 * One test follows the feed to a sale and then a product, picks a variation and favorites it
 * through the product's bottom sheet, checking the server's records along the way. The other
 * pushes a ProductFragment for an unknown product URL and expects the error toast.
 */
package com.obtetix

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SaleAndProductTest {
    /**
     * Set in setUp before every test, so each test gets its own freshly launched activity.
     */
    private lateinit var app: MainNavActivity

    @Before
    fun setUp() {
        app = launchPastTheWall()
    }

    private fun screen() = app.window.decorView

    @After
    fun tearDown() = closeApps()

    @Test
    fun openASaleAndAProductPickAVariationAndFavoriteIt() {
        signIn(app, "shopper@example.com")
        Shop.waitFor("the feed") { findText(screen(), "MODERN LIGHTING") != null }
        clickText(screen(), "MODERN LIGHTING")
        Shop.waitFor("the sale's products") { findText(screen(), "Arc Floor Lamp") != null }
        clickText(screen(), "Arc Floor Lamp")
        Shop.waitFor("the product") { shownFragments(app) == listOf("ProductFragment") && findText(screen(), "Black") != null }
        // Opening the product adds it to the user's recently viewed on the server.
        assertTrue(Shop.server.user("shopper@example.com").recentlyViewed.contains(1001))

        findText(screen(), "Black")!!.performClick()
        // After the colour button is tapped, pickVariation chooses the variation at index 2, which
        // the wait below expects to be Brass.
        pickVariation(app, 2)
        Shop.waitFor("the picked variation") { findText(screen(), "Brass") != null }

        app.findViewById<Button>(R.id.favorite_button).performClick()
        val product = app.supportFragmentManager.fragments.first { it is ProductFragment }
        Shop.waitFor("the favorite sheet") { product.childFragmentManager.fragments.any { it is FavoriteSheetMenuFragment } }
        // The sheet is a dialog fragment, so its views live in the dialog's window and not in the
        // activity's.
        val sheet = (product.childFragmentManager.fragments.first { it is FavoriteSheetMenuFragment } as FavoriteSheetMenuFragment).requireDialog().window!!.decorView
        var option: android.view.View = findText(sheet, "Favorite this product")!!
        // The label is not the button itself, so the loop climbs parents until one holds the
        // option button. If none does, the cast fails when the parent runs out.
        while (option.findViewById<Button>(R.id.sheet_menu_option_button) == null) option = option.parent as android.view.View
        option.findViewById<Button>(R.id.sheet_menu_option_button).performClick()
        // The favorite is matched by its entry's id at index 1.
        Shop.waitFor("the favorite on the server") { Shop.server.user("shopper@example.com").favorites.any { it[1] == "5012" } }
    }

    @Test
    fun aProductTheServerDoesNotKnowShowsTheError() {
        app.pushFragment(ProductFragment().apply {
            // The URL points at the test server's product 9999, which it does not know.
            arguments = Bundle().apply { putString("PRODUCT_URL_EXTRA_KEY", Shop.server.baseUrl() + "products/9999.json") }
        })
        // Any toast ends the wait, and the next line checks that it is the generic error.
        Shop.waitFor("the error") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Sorry, we could not handle your request. Please try again later...", ShadowToast.getTextOfLatestToast())
    }
}
