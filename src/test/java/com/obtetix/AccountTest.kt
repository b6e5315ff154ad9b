/*
 * Robolectric tests that drive the sign-in wall and the account tab against Shop.server, checking
 * both the screens and the server's stored user. Each test starts from launchApp or
 * launchPastTheWall and signs in through the Facebook, Apple or email helpers. It reads state back
 * through SharedPreferencesUtils and through TomoService calls wrapped in ask. tearDown closes the
 * apps, resets LoginManager's user and empties the cookie store, so no session leaks into the next
 * test.
 */
package com.obtetix

import android.view.ViewGroup
import com.facebook.login.LoginManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obtetix.login.LoginActivity
import com.obtetix.model.AccountDetails
import com.obtetix.util.SharedPreferencesUtils
import com.obtetix.util.TomoService
import com.obtetix.util.network.NetworkTask
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AccountTest {
    @After
    fun tearDown() {
        closeApps()
        LoginManager.signInAs(null)
        NetworkTask.clearCookieStore()
    }

    @Test
    fun theWallSignsInThroughFacebookAndStaysWhenCanceled() {
        // Shop.server is referenced before launch so the server is set up before any request;
        // clearing the cookies makes the app start without a session.
        Shop.server
        NetworkTask.clearCookieStore()
        val app = launchApp()
        // Without a session the app forwards straight to the wall, opened here from the activity
        // it started.
        val login = loginPage(shadowOf(app).nextStartedActivity)
        assertNull(findText(login.window.decorView, "Sign in with Google"))

        // With no user given through LoginManager.signInAs, the click is the canceled case: the
        // wall stays open and no email is stored.
        clickText(login.window.decorView, "Continue with Facebook")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(login.isFinishing)
        assertNull(SharedPreferencesUtils.getEmail(login))

        // The profile JSON passed here is what the sign-in returns, and its email becomes the
        // stored one.
        signInWithFacebook(login, """{"id":"77","email":"wall@example.com","first_name":"Wall","last_name":"Walker","location":{"name":"Austin, Texas"}}""")
        assertEquals("wall@example.com", SharedPreferencesUtils.getEmail(login))
        // The server gives the new account 25.00 in credits.
        val details = ask<AccountDetails>(login) { TomoService.getInstance().fetchAccountDetails(it) }.result!!
        assertEquals("25.00", details.available_credits)
        // After sign-in the wall starts MainNavActivity, which opens on the home tab with
        // SalesFragment alone.
        val home = open(shadowOf(login).nextStartedActivity) as MainNavActivity
        Shop.waitFor("the home tab") { shownFragments(home) == listOf("SalesFragment") }
        assertEquals(R.id.action_home, home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
    }

    @Test
    fun aFacebookUserWithoutEmailIsAskedForOne() {
        Shop.server
        NetworkTask.clearCookieStore()
        val login = loginPage(android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), LoginActivity::class.java))
        // A profile with no email field makes the app prompt for one.
        LoginManager.signInAs(JSONObject("""{"id":"78","first_name":"No","last_name":"Mail","location":{"name":"Austin, Texas"}}"""))
        clickText(login.window.decorView, "Continue with Facebook")
        // Waits for an AlertDialog showing message, types into the first EditText found by a
        // depth-first walk of its views, and presses the positive button.
        fun prompt(message: String, typed: String) {
            Shop.waitFor("the prompt") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { findText(it.window!!.decorView, message) } != null }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            fun field(view: android.view.View): android.widget.EditText? = view as? android.widget.EditText
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { field(group.getChildAt(it)) } }
            field(dialog.window!!.decorView)!!.setText(typed)
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // An entry that is not an address brings the validation prompt instead of completing
        // sign-in.
        prompt("An email address is required to complete log in", "not an address")
        prompt("Please enter a valid email address", "typed@example.com")
        Shop.waitFor("the signed-in start") { login.isFinishing }
        // The server links the typed email to the profile's Facebook id.
        assertEquals("78", Shop.server.user("typed@example.com").facebookUid)
        assertEquals("typed@example.com", com.obtetix.util.SharedPreferencesUtils.getEmail(login))
    }

    @Test
    fun appleSignInStartsASessionForItsEmail() {
        Shop.server
        NetworkTask.clearCookieStore()
        val login = loginPage(android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), LoginActivity::class.java))
        // Makes the Apple sign-in succeed with this email; the finally resets it so other tests
        // start signed out.
        com.google.firebase.auth.FirebaseAuth.signInAs("apple@example.com")
        try {
            clickText(login.window.decorView, "Sign in with Apple")
            Shop.waitFor("the signed-in start") { login.isFinishing }
        } finally {
            com.google.firebase.auth.FirebaseAuth.signInAs(null)
        }
        assertEquals("apple@example.com", SharedPreferencesUtils.getEmail(login))
        assertEquals("25.00", ask<AccountDetails>(login) { TomoService.getInstance().fetchAccountDetails(it) }.result!!.available_credits)
    }

    @Test
    fun accountTabShowsCreditsAndOrderHistoryAndLogsOut() {
        val app = launchPastTheWall()
        signIn(app, "account@example.com")
        // placeOrder returns the order number, which the history must show after a "#".
        val number = placeOrder(app)

        app.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_settings
        val screen = app.window.decorView
        // Credits show as dollars with two decimals: 25.00 appears as $25.00.
        Shop.waitFor("the credits") { findText(screen, "Available credits: $25.00") != null }
        // The carrier's updates reach the order: two parcels for its item.
        val parcels = listOf("UPS" to "1Z999", "USPS" to "9400111")
        // Tracking is added to the server's copy after the order exists, so the history must fetch
        // it anew to show both parcels.
        Shop.server.user("account@example.com").orders[0].getAsJsonArray("order_items")[0].asJsonObject.add("tracking", com.google.gson.Gson().toJsonTree(
            parcels.map { (carrier, number) -> mapOf("carrier" to carrier, "number" to number, "link" to "https://track.example/$number") }))
        clickText(screen, "Order history")
        Shop.waitFor("the order") { findText(screen, "#$number") != null }
        Shop.waitFor("both parcels") { findText(screen, "UPS 1Z999") != null && findText(screen, "USPS 9400111") != null }
        clickText(screen, "UPS 1Z999")
        // Tapping a parcel starts an activity for its tracking link.
        assertEquals("https://track.example/1Z999", shadowOf(app).nextStartedActivity.dataString)
        val history = app.supportFragmentManager.fragments.first { it is com.obtetix.account.AccountOrderHistoryFragment }
        // "Buy it again" from the item's options sheet reopens the product page.
        pickInSheet(history, R.id.order_item_options_button, "Buy it again")
        Shop.waitFor("the product again") { shownFragments(app) == listOf("ProductFragment") && findText(screen, "Add to cart") != null }
        app.onBackPressed()
        Shop.waitFor("the order history") { findText(screen, "#$number") != null }
        clickText(screen, "#$number")
        Shop.waitFor("the order's detail") { findText(screen, "Tripod Floor Lamp") != null && findText(screen, number) != null }

        app.onBackPressed()
        // Two backs: from the order detail to the history, then to the account tab.
        app.onBackPressed()
        Shop.waitFor("the account tab") { findText(screen, "Invite friends") != null }
        clickText(screen, "Invite friends")
        Shop.waitFor("the invite channels") { findText(screen, "Message") != null }
        clickText(screen, "Message")
        val token = Shop.server.user("account@example.com").inviteToken
        // The shared text ends in the invite link built from the server's base URL and the user's
        // token.
        assertTrue(shadowOf(app).nextStartedActivity.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.endsWith(Shop.server.baseUrl() + "i/" + token))

        app.onBackPressed()
        Shop.waitFor("the account tab") { findText(screen, "Email preferences") != null }
        clickText(screen, "Email preferences")
        Shop.waitFor("the preferences page") { app.findViewById<android.webkit.WebView>(R.id.webview) != null }
        assertEquals(Shop.server.baseUrl() + "account/email_prefs", shadowOf(app.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
        // The web view needs a non-empty cookie for the server, as the assertion checks.
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(Shop.server.baseUrl())!!.isNotEmpty())
        app.onBackPressed()
        Shop.waitFor("the account tab") { findText(screen, "About") != null }
        clickText(screen, "About")
        Shop.waitFor("the about menu") { shownFragments(app) == listOf("AboutMenuFragment") }
        clickText(screen, "Terms")
        Shop.waitFor("the terms page") { shownFragments(app) == listOf("WebViewFragment") }
        assertEquals(Shop.server.baseUrl() + "terms", shadowOf(app.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
        app.onBackPressed()
        // Two backs: from the terms to the about menu, then to the account tab.
        app.onBackPressed()
        Shop.waitFor("the account tab") { findText(screen, "Log out") != null }
        clickText(screen, "Log out")
        Shop.waitFor("the wall") { shadowOf(app).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertNull(SharedPreferencesUtils.getEmail(app))
        // After logout the stored email is gone, and the server answers the same request as
        // unauthorized.
        assertTrue(ask<AccountDetails>(app) { TomoService.getInstance().fetchAccountDetails(it) }.unauthorized)
    }

    @Test
    fun aRequestTheServerRefusesLeadsToTheWallAndForgetsTheUser() {
        val app = launchPastTheWall()
        signIn(app, "expired@example.com")
        // Dropping the cookies after sign-in makes the next account request unauthorized while the
        // email is still stored.
        NetworkTask.clearCookieStore()
        app.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_settings
        Shop.waitFor("the wall") { shadowOf(app).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        val wall = shadowOf(app).nextStartedActivity
        // The refusal sends the user back to the wall with ATTEMPTING_LOGOUT set, and the stored
        // email is cleared.
        assertTrue(wall.getBooleanExtra("ATTEMPTING_LOGOUT", false))
        loginPage(wall)
        assertNull(SharedPreferencesUtils.getEmail(app))
    }
}
