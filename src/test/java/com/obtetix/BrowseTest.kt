/*
 * Robolectric tests of the browse tab against Shop.server: categories to a subcategory's store,
 * facet filters, paging, related stores and themes. One test also checks Store tag parsing
 * directly. Each test starts past the wall on the browse tab, with the server's holiday season
 * switched off. products() reports which of five known lamp names are on screen. openLighting
 * pushes a StoreFragment, and filterBy drives that store's child FiltersFragment.
 */
package com.obtetix

import android.widget.ListView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class BrowseTest {
    private lateinit var app: MainNavActivity

    @Before
    fun setUp() {
        // The holiday season is switched off before launch, so the content tested here is the
        // regular one.
        Shop.server.setHolidaySeason(false)
        app = launchPastTheWall()
        app.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_browse
    }

    private fun screen() = app.window.decorView

    /**
     * Only these five names are looked for, so the set shows which of them a store displays; other
     * products are ignored.
     */
    private fun products() = listOf("Arc Floor Lamp", "Tripod Floor Lamp", "Brass Table Lamp", "Globe Table Lamp", "Nordhaus Pendant")
        .filter { findText(screen(), it) != null }.toSet()

    @After
    fun tearDown() = closeApps()

    @Test
    fun categoryThenSubcategoryOpensItsStore() {
        Shop.waitFor("the categories") { findText(screen(), "Lighting") != null }
        clickText(screen(), "Lighting")
        Shop.waitFor("the subcategories") { findText(screen(), "Floor Lamps") != null }
        clickText(screen(), "Floor Lamps")
        Shop.waitFor("the floor lamps") { products() == setOf("Arc Floor Lamp", "Tripod Floor Lamp") }
    }

    private fun openLighting(): androidx.fragment.app.Fragment {
        Shop.waitFor("the categories") { findText(screen(), "Lighting") != null }
        app.pushFragment(StoreFragment().apply { arguments = android.os.Bundle().apply { putString("STORE_PATH_EXTRA_KEY", "lighting") } })
        // All five known lamps on screen means the lighting store's first page has loaded.
        Shop.waitFor("the lighting store") { products().size == 5 }
        // The last visible StoreFragment is the one just pushed.
        return app.supportFragmentManager.fragments.last { it is StoreFragment && it.isVisible }
    }

    /** Chooses the facet tag in the store's filters and applies them. */
    private fun filterBy(store: androidx.fragment.app.Fragment, tagId: Int, tagName: String) {
        Shop.waitFor("the filters") { store.childFragmentManager.fragments.any { it is FiltersFragment } }
        val filters = store.childFragmentManager.fragments.first { it is FiltersFragment }.requireView()
        val list = filters.findViewById<ListView>(R.id.filters_listview)
        Shop.waitFor("the facet tags") { findText(filters, tagName) != null }
        // The row is found by facet tag id, not by text, then clicked through the ListView so the
        // list's own click handling runs.
        val tag = (0 until list.adapter.count).first { (list.getItemAtPosition(it) as? FacetTagListAdapter.FacetTagListItem)?.facetTagId() == tagId }
        list.performItemClick(null, tag, tag.toLong())
        Shop.waitFor("the chosen tag") { findText(filters, tagName) != null }
        // Done applies the chosen tags to the store.
        filters.findViewById<android.view.View>(R.id.done).performClick()
    }

    @Test
    fun aFacetFilterNarrowsTheStore() {
        // Tag 101, "Black", narrows the five lamps to two.
        filterBy(openLighting(), 101, "Black")
        Shop.waitFor("the black lamps") { products() == setOf("Arc Floor Lamp", "Nordhaus Pendant") }
    }

    @Test
    fun aStoresTagsAfterACommaAndSpaceAndAStoreWithoutPhotoAreRead() {
        // Tags are "key: value" pairs after a comma and space; nameColor gives red|green|blue, so
        // 255|128|0 becomes Color.rgb(255, 128, 0).
        val store = com.obtetix.model.Store("Lighting", "lighting").apply { tagFilters = "displayTitle: Lamps, nameColor: 255|128|0" }
        store.parseTags()
        assertEquals(android.graphics.Color.rgb(255, 128, 0), store.titleColor)
        // With no photo tag, shareImageUrl stays null.
        assertEquals(null, store.shareImageUrl)
    }

    @Test
    fun aStoresNextPageLoadsAtTheEndOfItsList() {
        // Pillar Floor Lamp is not among the first five, so it can only appear once scrolling to
        // the list's end loads the next page.
        scrollTo(storeList(openLighting()), "Pillar Floor Lamp")
    }

    @Test
    fun aRelatedStoreOpensThatStore() {
        // The holiday flag opens the holiday store, whose related stores include Nordhaus.
        app.pushFragment(StoreFragment().apply { arguments = android.os.Bundle().apply { putBoolean("STORE_HOLIDAY_FLAG_EXTRA_KEY", true) } })
        Shop.waitFor("the holiday store's related stores") { findText(screen(), "Nordhaus") != null }
        clickText(screen(), "Nordhaus")
        Shop.waitFor("the Nordhaus store") { findText(screen(), "Linen Lounge Chair") != null }
    }

    @Test
    fun aThemeOpensItsStoreAndItsFiltersNarrowIt() {
        Shop.waitFor("the categories") { findText(screen(), "Lighting") != null }
        // Tab 1 of the browse tabs lists the themes.
        app.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        Shop.waitFor("the themes") { findText(screen(), "Warm Woods") != null }
        clickText(screen(), "Warm Woods")
        // The theme's store shows its wood pieces and none of the lighting lamps.
        Shop.waitFor("the theme's store") { findText(screen(), "Walnut Side Table") != null && findText(screen(), "Arc Floor Lamp") == null }
        // Tag 102, "White", leaves only white pieces.
        filterBy(app.supportFragmentManager.fragments.last { it is StoreFragment && it.isVisible }, 102, "White")
        Shop.waitFor("the white wood pieces") { findText(screen(), "Birch Desk Lamp") != null && findText(screen(), "Walnut Side Table") == null }
    }
}
