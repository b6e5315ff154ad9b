package com.obtetix

import android.widget.EditText
import com.obtetix.util.network.NetworkTask
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SearchTest {
    private lateinit var app: MainNavActivity

    @Before
    fun setUp() {
        Shop.server
        NetworkTask.clearCookieStore()
        app = launchApp { it.putExtra(MainNavActivity.OPEN_EXTRA_KEY, true) } as MainNavActivity
        Shop.waitFor("the feed") { findText(app.window.decorView, "MODERN LIGHTING") != null }
    }

    private fun type(text: String) = app.findViewById<EditText>(R.id.search_header_edittext).setText(text)

    private fun screen() = app.window.decorView

    private fun shown(vararg names: String) = names.filter { findText(screen(), it) != null }

    @Test
    fun aTypedQueryShowsMatchingProductsAndBrands() {
        type("nordhaus")
        Shop.waitFor("the products and the brand") {
            shown("ARC FLOOR LAMP", "GLOBE TABLE LAMP").size == 2 && findText(screen(), "See all 5 results") != null && shown("nordhaus", "Nordhaus").isNotEmpty()
        }
        assertTrue(shown("TRIPOD FLOOR LAMP", "OAK DINING CHAIR").isEmpty())
    }

    @Test
    fun aCategoryNarrowsTheResults() {
        type("lamp")
        Shop.waitFor("the lamps") { findText(screen(), "See all 5 results") != null && findText(screen(), "floor lamps") != null }
        clickText(screen(), "floor lamps")
        Shop.waitFor("the floor lamps") { shown("ARC FLOOR LAMP", "TRIPOD FLOOR LAMP").size == 2 && shown("BRASS TABLE LAMP", "GLOBE TABLE LAMP").isEmpty() }
    }

    @Test
    fun aQueryWithNoMatchShowsTheEmptyItem() {
        type("zzzz")
        Shop.waitFor("the empty item") { Shop.texts(screen()).any { it == "No items match your search." || it == "There is no result to show." } }
    }
}
