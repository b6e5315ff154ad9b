/*
 * Robolectric tests for product search in a MainNavActivity launched past the wall. Setting text
 * on the search header field starts a search. Tests then read the drawn texts through shown and
 * findText, and find the visible fragment with current. seeAllLamps opens the full results for
 * "lamp" and returns their ListView, which other tests use for paging, back navigation and a
 * duplicate-request check. The last test reaches the helper list of recent searches and popular
 * sales.
 */
package com.obtetix

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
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
        app = launchPastTheWall()
        // Every test starts from the loaded feed, so the search header is in place before typing.
        Shop.waitFor("the feed") { findText(app.window.decorView, "MODERN LIGHTING") != null }
    }

    /**
     * setText fires the field's text listeners just as typed input would.
     */
    private fun type(text: String) = app.findViewById<EditText>(R.id.search_header_edittext).setText(text)

    private fun screen() = app.window.decorView

    /**
     * The visible fragment added last counts as the current screen.
     */
    private fun current() = app.supportFragmentManager.fragments.lastOrNull { it.isVisible }

    /**
     * Returns only the names found on screen, so comparing the size against the number of names
     * passed demands all of them.
     */
    private fun shown(vararg names: String) = names.filter { findText(screen(), it) != null }

    private fun listIn(v: android.view.View): android.widget.ListView? = v as? android.widget.ListView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }

    /** Searches "lamp", opens See all and gives the full results' list, its first page loaded. */
    private fun seeAllLamps(): android.widget.ListView {
        type("lamp")
        // 21 products match "lamp".
        Shop.waitFor("the preview") { findText(screen(), "See all 21 results") != null }
        clickText(screen(), "See all 21 results")
        Shop.waitFor("the full results") { findText(screen(), "21 results") != null && shown("ARC FLOOR LAMP", "TRIPOD FLOOR LAMP", "BRASS TABLE LAMP").size == 3 }
        // !! fails if no fragment is visible or if its view holds no ListView.
        return listIn(current()!!.requireView())!!
    }

    @After
    fun tearDown() = closeApps()

    @Test
    fun aTypedQueryShowsMatchingProductsAndBrands() {
        type("nordhaus")
        Shop.waitFor("the products and the brand") {
            shown("ARC FLOOR LAMP", "GLOBE TABLE LAMP").size == 2 && findText(screen(), "See all 5 results") != null && shown("nordhaus", "Nordhaus").isNotEmpty()
        }
        assertTrue(shown("TRIPOD FLOOR LAMP", "OAK DINING CHAIR").isEmpty())
    }

    @Test
    fun aBrandWithASymbolInItsNameFindsItsProducts() {
        type("lumen")
        // The brand may be drawn in any of these spellings, so the wait accepts whichever appears.
        Shop.waitFor("the brand") { shown("lumen & co", "Lumen & Co", "LUMEN & CO").isNotEmpty() }
        clickText(screen(), shown("lumen & co", "Lumen & Co", "LUMEN & CO").first())
        Shop.waitFor("the brand's products") { findText(screen(), "2 results") != null && shown("TRIPOD FLOOR LAMP", "BRASS TABLE LAMP").size == 2 }
    }

    @Test
    fun homeKeepsItsSearchBarAfterASecondSearchWithALongList() {
        // The brand test's whole flow serves as the first search.
        aBrandWithASymbolInItsNameFindsItsProducts()
        backToHome()
        scrollTo(seeAllLamps(), "PILLAR FLOOR LAMP", 30000)
        backToHome()
        assertTrue(findText(screen(), "Search all sales") != null)
        type("nordhaus")
        Shop.waitFor("a third search") { findText(screen(), "See all 5 results") != null }
    }

    private fun backToHome() = Shop.waitFor("Home") {
        // Each poll that does not find the feed presses back and returns false, so the wait keeps
        // pressing until Home is shown.
        findText(screen(), "MODERN LIGHTING") != null || run { app.onBackPressed(); false }
    }

    @Test
    fun aCategoryNarrowsTheResults() {
        type("lamp")
        Shop.waitFor("the lamps") { findText(screen(), "See all 21 results") != null && findText(screen(), "floor lamps") != null }
        clickText(screen(), "floor lamps")
        Shop.waitFor("the floor lamps") { shown("ARC FLOOR LAMP", "TRIPOD FLOOR LAMP").size == 2 && shown("BRASS TABLE LAMP", "GLOBE TABLE LAMP").isEmpty() }
    }

    @Test
    fun aQueryWithNoMatchShowsTheEmptyItem() {
        type("zzzz")
        // Either empty message passes.
        Shop.waitFor("the empty item") { Shop.texts(screen()).any { it == "No items match your search." || it == "There is no result to show." } }
        type("")
        // Clearing the query brings the feed back, including the LAST CALL section.
        Shop.waitFor("the feed with its ending sales") { findText(screen(), "MODERN LIGHTING") != null && findText(screen(), "LAST CALL") != null }
    }

    @Test
    fun seeAllListsEveryHitAndAProductOpensAndBackLeavesTheSearch() {
        val results = seeAllLamps()
        scrollTo(results, "PILLAR FLOOR LAMP", 30000)
        // Two products a row, so the list ends on a row with a product, not on blank rows.
        assertTrue(results.getChildAt(results.childCount - 1).findViewById<android.widget.TextView>(R.id.product_textview).text.isNotEmpty())
        // The selection is reset on every poll until the top row is drawn.
        Shop.waitFor("the top") { results.setSelection(0); findText(screen(), "TRIPOD FLOOR LAMP") != null }
        clickText(screen(), "TRIPOD FLOOR LAMP")
        Shop.waitFor("the product page") { current() is ProductFragment }
        app.onBackPressed()
        // Back from the product returns to the results, which are still the SalesFragment with 21
        // results.
        Shop.waitFor("the results again") { current() is SalesFragment && findText(screen(), "21 results") != null }
        repeat(2) { app.onBackPressed(); Shop.waitFor("a step back") { true } }
        Shop.waitFor("the feed") { findText(screen(), "MODERN LIGHTING") != null }
        app.onBackPressed()
        // One back press from the feed finishes the activity.
        assertTrue(app.isFinishing)
    }

    @Test
    fun twoScrollCallbacksInOneFrameAskForTheNextPageOnce() {
        val results = seeAllLamps()
        // The list's private scroll listener is read by reflection so onScroll can be called
        // directly.
        val onScroll = android.widget.AbsListView::class.java.getDeclaredField("mOnScrollListener")
            .apply { isAccessible = true }.get(results) as android.widget.AbsListView.OnScrollListener
        // A task already on AsyncTask's serial executor holds the page requests back, as on a busy device.
        val busy = java.util.concurrent.CountDownLatch(1)
        // The latch keeps this task running until the two onScroll calls below have both been
        // made.
        android.os.AsyncTask.execute { busy.await() }
        // First visible item count - 1, with 1 visible of count in total, reports the list's end
        // as on screen, twice in a row.
        repeat(2) { onScroll.onScroll(results, results.count - 1, 1, results.count) }
        busy.countDown()
        scrollTo(results, "PILLAR FLOOR LAMP")
        Shop.waitFor("the last page's answer") { true }
        val adapter = results.adapter as SalesFragment.SalesSectionAdapter
        // Each row shows two products, a name and a price each.
        val names = (0 until adapter.numberOfRows(SalesFragment.SalesSectionAdapter.PRODUCT_SECTION))
            .flatMap { Shop.texts(adapter.getRowView(SalesFragment.SalesSectionAdapter.PRODUCT_SECTION, it, null, results)) }
            .filter { it.isNotBlank() && !it.startsWith("$") }
        assertEquals(21, names.size)
        // 21 names with no repeats show that the second onScroll did not load a page twice.
        assertEquals(names.distinct(), names)
    }

    @Test
    fun theHelperListShowsRecentSearchesAndOpensAPopularSale() {
        // Robolectric gives activities the application's context, which has no display; a device's activity context has one.
        val base = generateSequence(app.baseContext) { (it as? android.content.ContextWrapper)?.baseContext }.last()
        base.javaClass.getDeclaredField("mContextType").run { isAccessible = true; setInt(base, base.javaClass.getDeclaredField("CONTEXT_TYPE_ACTIVITY").also { it.isAccessible = true }.getInt(null)) }
        type("oak")
        Shop.waitFor("the preview") { findText(screen(), "OAK DINING CHAIR") != null }
        clickText(screen(), "OAK DINING CHAIR")
        Shop.waitFor("the product page") { current() is ProductFragment }
        app.onBackPressed()
        Shop.waitFor("the search") { current() is SalesFragment }
        type("")
        Shop.waitFor("the feed") { findText(screen(), "MODERN LIGHTING") != null }
        // The field's parent is made focusable and given focus before the click, and only then
        // does the helper list open.
        app.findViewById<EditText>(R.id.search_header_edittext).run { (parent as android.view.View).run { isFocusable = true; requestFocus() }; performClick() }
        val helper = app.findViewById<android.view.View>(R.id.listSuggestionsView)
        // "oak", searched earlier in this test, shows up in the helper list as a recent search.
        Shop.waitFor("the helper list") { Shop.texts(helper).contains("oak") }
        assertTrue(Shop.texts(helper).contains("Modern Lighting"))
        clickText(helper, "Modern Lighting")
        Shop.waitFor("the sale") { findText(screen(), "Arc Floor Lamp") != null }
    }
}
