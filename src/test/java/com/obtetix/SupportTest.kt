/*
 * Checks customer support from end to end against the shop server. A question about an order and a
 * general question are each carried from the support screens into a ticket that the server
 * records. A third test shows the general-question menu when the server can't be reached. Each
 * test waits on the screen's texts between taps. tearDown closes the started activities and clears
 * cookies, so the next test starts signed out with an empty cart.
 */
package com.obtetix

import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obtetix.account.AccountOrderHistoryFragment
import com.obtetix.util.TomoService
import com.obtetix.util.network.NetworkTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

/**
 * The tall window lets the lists lay out enough rows, because findText only sees views that exist
 * and are visible.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SupportTest {
    @After
    fun tearDown() {
        // Activities are closed first, and then cookies are cleared, so no session outlives the
        // test.
        closeApps()
        NetworkTask.clearCookieStore()
    }

    /** Taps a menu row, through its button where the row has one. */
    private fun pick(screen: View, title: String) {
        // The row is the title's direct parent. When the title is missing, the failure message
        // lists the texts on screen.
        val row = findText(screen, title)?.parent as? View ?: throw AssertionError("No \"$title\" on screen: " + Shop.texts(screen))
        val button = row.findViewById<View>(R.id.menu_item_button)
        // A row whose button is visible answers through that button. Any other row is tapped
        // through clickText, which falls back to the list's item click.
        if (button?.visibility == View.VISIBLE) button.performClick() else clickText(screen, title)
    }

    @Test
    fun aQuestionAboutAnOrderReachesTheServer() {
        val app = launchPastTheWall()
        signIn(app, "support@example.com")
        // Placing the order needs the session that signIn just opened, and its number is used to
        // find the order later.
        val number = placeOrder(app)
        // Setting the selected item fires the bottom navigation's listener, just as a tap on the
        // account tab would.
        app.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_settings
        val screen = app.window.decorView
        Shop.waitFor("the account tab") { findText(screen, "Customer support") != null }
        clickText(screen, "Customer support")
        Shop.waitFor("the support topics") { findText(screen, "Ask about an order") != null }
        pick(screen, "Ask about an order")
        // The order history shows order numbers with a # prefix.
        Shop.waitFor("the orders") { findText(screen, "#$number") != null }
        val history = app.supportFragmentManager.fragments.first { it is AccountOrderHistoryFragment }
        pickInSheet(history, R.id.order_options_button, "Ask about this order")

        Shop.waitFor("the order issues") { findText(screen, "Where is my order?") != null }
        clickText(screen, "Where is my order?")
        Shop.waitFor("its options") { findText(screen, "It has not shipped yet") != null }
        clickText(screen, "It has not shipped yet")
        // findViewById gives null until the form's fragment has been added, so the wait is on the
        // view existing.
        Shop.waitFor("the message form") { app.findViewById<EditText>(R.id.message_content) != null }
        app.findViewById<EditText>(R.id.message_content).setText("Any news on my lamp?")
        // The form is a child fragment of AskAboutOrderFragment. It is submitted through its
        // options menu handler with a RoboMenuItem, not through a tap on the toolbar.
        val form = app.supportFragmentManager.fragments.first { it is AskAboutOrderFragment }.childFragmentManager.fragments.first { it is SendMessageFragment }
        form.onOptionsItemSelected(RoboMenuItem(R.id.action_submit))
        // The wait ends only when the server holds a ticket with the message and the confirmation
        // is the only visible fragment.
        Shop.waitFor("the ticket") { Shop.server.tickets().any { it.toString().contains("Any news on my lamp?") } && shownFragments(app) == listOf("SupportTicketSubmittedFragment") }
        val ticket = Shop.server.tickets().last().toString()
        // The ticket carries "Not shipped" for the option that was tapped as "It has not shipped
        // yet".
        listOf(number, "Where is my order?", "Not shipped").forEach { assertTrue("$it is not in $ticket", ticket.contains(it)) }
    }

    @Test
    fun aGeneralQuestionReachesTheServer() {
        val app = launchPastTheWall()
        signIn(app, "question@example.com")
        val screen = app.window.decorView
        // Pushing the fragment opens support directly, without going through the account tab.
        app.pushFragment(CustomerSupportFragment())
        Shop.waitFor("the support topics") { findText(screen, "Ask a general question") != null }
        pick(screen, "Frequently asked questions")
        Shop.waitFor("the help centre") { shownFragments(app) == listOf("WebViewFragment") }
        // The shadow WebView records the last URL it was asked to load, and the help page is
        // expected under the server's base URL.
        assertEquals(Shop.server.baseUrl() + "help", org.robolectric.Shadows.shadowOf(app.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
        // Back pops the web page and returns to the support topics.
        app.onBackPressed()
        Shop.waitFor("the support topics") { findText(screen, "Ask a general question") != null }
        pick(screen, "Ask a general question")
        Shop.waitFor("the topics") { findText(screen, "Returns") != null }
        clickText(screen, "Returns")
        Shop.waitFor("the questions") { findText(screen, "How do I return an item?") != null }
        clickText(screen, "How do I return an item?")
        Shop.waitFor("the form") { app.findViewById<EditText>(R.id.message_content) != null }
        app.findViewById<EditText>(R.id.message_content).setText("Can I return a lamp?")
        app.supportFragmentManager.fragments.first { it is SendSupportQuestionFragment }.onOptionsItemSelected(RoboMenuItem(R.id.action_submit))
        // as? gives null until the latest dialog is an AlertDialog, so the wait goes on until the
        // confirmation is shown.
        Shop.waitFor("the confirmation") { (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.let { findText(it.window!!.decorView, "Your question has been posted.") } != null }
        val ticket = Shop.server.tickets().last().toString()
        // The ticket carries the general_question category and "Return an item" for the question
        // that was tapped.
        listOf("general_question", "Return an item", "Can I return a lamp?").forEach { assertTrue("$it is not in $ticket", ticket.contains(it)) }
    }

    @Test
    fun generalQuestionsFallBackToTheMenusInTheApp() {
        // The server is started so that the launch itself reaches it. Only requests made after the
        // URL change below fail.
        Shop.server
        val app = launchApp { it.putExtra(MainNavActivity.OPEN_EXTRA_KEY, true) } as MainNavActivity
        // use closes the socket right after binding, so the free loopback port it chose has no
        // listener and connections to it are refused.
        val closed = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        // The base URL is changed after launch, so only requests made after this point fail to
        // connect.
        System.setProperty(TomoService.BASE_URL_PROPERTY, "http://127.0.0.1:$closed/")
        try {
            app.pushFragment(GeneralQuestionsFragment())
            val list = { app.findViewById<ListView>(R.id.menu_list_view) }
            // A missing list or adapter counts as zero rows, because the elvis binds tighter than
            // the comparison.
            Shop.waitFor("the questions") { list()?.adapter?.count ?: 0 > 0 }
            assertEquals(listOf("Shipping", "Returns"), (0 until list().adapter.count).map { (list().adapter.getItem(it) as TomoMenu).title })
        } finally {
            // The server's URL is put back even when the test fails, so later tests in the process
            // still reach it.
            System.setProperty(TomoService.BASE_URL_PROPERTY, Shop.server.baseUrl())
        }
    }
}
