package com.obtetix

import android.widget.ListView
import com.google.android.material.bottomnavigation.BottomNavigationView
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
        Shop.server.setHolidaySeason(false)
        app = launchPastTheWall()
        app.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_browse
    }

    private fun screen() = app.window.decorView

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

    @Test
    fun aFacetFilterNarrowsTheStore() {
        Shop.waitFor("the categories") { findText(screen(), "Lighting") != null }
        app.pushFragment(StoreFragment().apply { arguments = android.os.Bundle().apply { putString("STORE_PATH_EXTRA_KEY", "lighting") } })
        Shop.waitFor("the lighting store") { products().size == 5 }
        val store = app.supportFragmentManager.fragments.first { it is StoreFragment && it.isVisible }
        Shop.waitFor("the filters") { store.childFragmentManager.fragments.any { it is FiltersFragment } }
        val filters = store.childFragmentManager.fragments.first { it is FiltersFragment }.requireView()
        val list = filters.findViewById<ListView>(R.id.filters_listview)
        Shop.waitFor("the facet tags") { findText(filters, "Black") != null }
        val black = (0 until list.adapter.count).first { (list.getItemAtPosition(it) as? FacetTagListAdapter.FacetTagListItem)?.facetTagId() == 101 }
        list.performItemClick(null, black, black.toLong())
        Shop.waitFor("the chosen tag") { findText(filters, "Black") != null }
        filters.findViewById<android.view.View>(R.id.done).performClick()
        Shop.waitFor("the black lamps") { products() == setOf("Arc Floor Lamp", "Nordhaus Pendant") }
    }

    @Test
    fun aThemeOpensItsStore() {
        Shop.waitFor("the categories") { findText(screen(), "Lighting") != null }
        app.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        Shop.waitFor("the themes") { findText(screen(), "Black & Metal") != null }
        clickText(screen(), "Black & Metal")
        Shop.waitFor("the theme's store") { findText(screen(), "Arc Floor Lamp") != null && findText(screen(), "Tripod Floor Lamp") == null }
    }
}
