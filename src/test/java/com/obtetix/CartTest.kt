/*
 * Robolectric tests of the cart and checkout path, each checked against the user record on
 * Shop.server. They cover adding the black Arc Floor Lamp, changing its quantity, the expiry alarm
 * and notice, protection plans, and paying by card, PayPal, Google Pay or Samsung Pay.
 * openBlackLamp feeds addLampToCart, which sets the cart view, and checkOut then fills the
 * first-time address and card form. Payment libraries approve through static fields such as
 * Stripe.approving, and every test that sets one resets it in finally. StatePickerTest at the end
 * checks the state lists for two countries.
 */
package com.obtetix

import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.widget.ListView
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CartTest {
    private lateinit var app: MainNavActivity

    @Before
    fun setUp() {
        app = launchPastTheWall()
    }

    private fun screen() = app.window.decorView

    /** Adds the black Arc Floor Lamp; a signed-out buyer signs in through Facebook on the way. */
    private fun addLampToCart(email: String, signedIn: Boolean = true) {
        openBlackLamp(email, signedIn)
        // The add that the cart button's Extend offer ends in, without a plan.
        val product = app.supportFragmentManager.fragments.first { it is ProductFragment } as ProductFragment
        product.addToCart(findText(screen(), "Add to cart"))
        if (!signedIn) {
            // A signed-out add starts the wall for a result, flagged ADD_TO_CART_EXTRA.
            Shop.waitFor("the sign-in screen") { shadowOf(app).peekNextStartedActivityForResult() != null }
            val request = shadowOf(app).nextStartedActivityForResult
            assertTrue(request.intent.getBooleanExtra("ADD_TO_CART_EXTRA", false))
            val login = open(request.intent)
            signInWithFacebook(login, """{"id":"79","email":"$email","location":{"name":"Austin, Texas"}}""")
            // Hands the wall's result back to the app as returning from it would, so the pending
            // add completes.
            shadowOf(app).receiveResult(request.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        }
        // The cart counts as ready only once both the screen and the server's cart hold the lamp.
        Shop.waitFor("the cart") { findText(screen(), "Checkout") != null && Shop.server.user(email).cart.isNotEmpty() }
        // cart is the OrderFragment nested in the product page; later steps and tests read from
        // it.
        cart = product.childFragmentManager.fragments.first { it is com.obtetix.checkout.OrderFragment }.requireView()
        Shop.waitFor("the cart's rows") { findText(cart, "ARC FLOOR LAMP - BLACK") != null }
    }

    /**
     * Set by addLampToCart; reading it earlier throws, as for any unset lateinit.
     */
    private lateinit var cart: android.view.View

    /** Opens the Arc Floor Lamp and picks its black variation. */
    private fun openBlackLamp(email: String, signedIn: Boolean = true) {
        if (signedIn) signIn(app, email)
        Shop.waitFor("the feed") { findText(screen(), "MODERN LIGHTING") != null }
        clickText(screen(), "MODERN LIGHTING")
        Shop.waitFor("the sale's products") { findText(screen(), "Arc Floor Lamp") != null }
        clickText(screen(), "Arc Floor Lamp")
        Shop.waitFor("the product") { shownFragments(app) == listOf("ProductFragment") && findText(screen(), "Add to cart") != null }
        findText(screen(), "Black")!!.performClick()
        pickVariation(app, 1)
    }

    @Test
    fun anExpiredCartListsEveryItemToRestore() {
        signIn(app, "expiredcart@example.com")
        // Variations 1001 and 1002 are added through the service directly rather than through the
        // screens.
        for (v in listOf(1001, 1002)) ask<Any>(app) { com.obtetix.util.TomoService.getInstance().addToCart(it, v, null) }
        // An expiry of 0 puts the server's cart in the past, so the next launch finds it expired.
        Shop.server.user("expiredcart@example.com").cartExpiresAt = 0
        val later = launchApp { it.putExtra(MainNavActivity.OPEN_EXTRA_KEY, true) }
        later.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_cart
        // Both items must be listed, the second with its variation name.
        Shop.waitFor("both expired items") { findText(later.window.decorView, "Tripod Floor Lamp") != null && findText(later.window.decorView, "Arc Floor Lamp - Black") != null }
    }

    @Test
    fun theCartButtonOffersExtendPlansAndAddsThePickedOne() {
        openBlackLamp("extend@example.com")
        // The plans are drawn with Compose, hence composeTexts; the 3 year plan costs $18.06.
        Shop.waitFor("the plans") { " 3 Year - \$18.06" in composeTexts(screen()) }
        clickText(screen(), "Add to cart")
        val alert = { org.robolectric.shadows.ShadowDialog.getLatestDialog()!!.window!!.decorView }
        Shop.waitFor("the plan alert's buttons") { composeTexts(alert()).containsAll(listOf("Add", "Decline")) }
        // Adding from the alert keeps the plan shown, so the server records plan-5001-3y under
        // 5001.
        composeClick(alert(), "Add")
        Shop.waitFor("the lamp with its plan") { Shop.server.user("extend@example.com").cartPlans[5001] == "plan-5001-3y" }
    }

    @After
    fun tearDown() = closeApps()

    @Test
    fun aSignedOutBuyerSignsInAndTheItemIsAdded() {
        addLampToCart("signedout@example.com", signedIn = false)
        // Signing in on the way stores the Facebook profile's email.
        assertEquals("signedout@example.com", com.obtetix.util.SharedPreferencesUtils.getEmail(app))
    }

    @Test
    fun addChangeQuantityAndRemove() {
        addLampToCart("cart@example.com")
        assertTrue(findText(cart, "Qty: 1") != null && findText(cart, "\$129.00") != null)
        // Leaving the app with a cart sets the expiry alarm; its receiver posts the cart notice.
        val instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        // Pausing with a non-empty cart schedules the alarm, and resuming cancels it, as the null
        // check after shows.
        instrumentation.callActivityOnPause(app)
        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        val alarm = alarms.nextScheduledAlarm!!
        instrumentation.callActivityOnResume(app)
        assertEquals(null, alarms.nextScheduledAlarm)
        // The captured PendingIntent is sent by hand to run the receiver that posts the notice.
        alarm.operation!!.send()
        Shop.waitFor("the cart notice") { shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.isNotEmpty() }
        clickText(cart, "+")
        // Quantity 2 doubles the line, 2 × 129.00 = 258.00, and the server's single cart entry
        // holds 2.
        Shop.waitFor("two lamps") { findText(cart, "Qty: 2") != null && findText(cart, "\$258.00") != null }
        assertEquals(2, Shop.server.user("cart@example.com").cart.values.single())
        clickText(cart, "Remove")
        Shop.waitFor("the empty cart") { Shop.server.user("cart@example.com").cart.isEmpty() && findText(cart, "ARC FLOOR LAMP - BLACK") == null }
    }

    /** Checkout from the cart as a first-time buyer: address and card, then the review screen. */
    private fun checkOut(email: String, beforeContinue: (com.obtetix.checkout.AddressView) -> Unit = {}): com.obtetix.checkout.OrderFirstTimeAddressActivity {
        addLampToCart(email)
        clickText(cart, "Checkout")
        val form = Robolectric.buildActivity(com.obtetix.checkout.OrderFirstTimeAddressActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val address = form.findViewById<com.obtetix.checkout.AddressView>(R.id.order_first_time_shipping_addressview)
        // The address fields sit inside the AddressView's first child and are found by id.
        mapOf(R.id.address_first_name to "Ada", R.id.address_last_name to "Byron", R.id.address_address1 to "1 Main St",
            R.id.address_city to "Albany", R.id.address_zip to "12207", R.id.address_phone to "5185550100").forEach { (id, text) ->
            address.getChildAt(0).findViewById<android.widget.EditText>(id).setText(text)
        }
        // The state is given as a picker result, as the state picker would return it.
        address.processIntent(android.content.Intent().putExtra("PICKED_STATE", com.obtetix.model.ParcelablePair("NY", "New York")))
        val card = form.findViewById<android.view.ViewGroup>(R.id.first_time_creditcardform)
        // Walks the card form level by level, each level holding the children of the last, until a
        // level is empty, and takes the first EditText with that hint.
        fun field(hint: String) = generateSequence(listOf<android.view.View>(card)) { level -> level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.takeIf { it.isNotEmpty() } }
            .flatten().filterIsInstance<android.widget.EditText>().first { it.hint == hint }
        field("Card number").setText("4242424242424242")
        field("MM/YY").setText("04/30")
        field("CVC").setText("123")
        // Runs after the form is filled, so a test can change the address just before continuing.
        beforeContinue(address)
        form.findViewById<android.widget.Button>(R.id.order_first_time_continue_button).performClick()
        return form
    }

    @Test
    fun anApprovedCardPlacesTheOrder() {
        // Makes the card step succeed; the finally restores the default, under which a card is
        // declined.
        com.stripe.android.Stripe.approving = true
        try {
            val form = checkOut("buyer@example.com")
            // The fee shown in the cart must equal the Shipped Shield adjustment that the server
            // charged.
            val fee = cart.findViewById<android.widget.TextView>(R.id.fee).text.toString()
            Shop.waitFor("the review screen") { shadowOf(form).peekNextStartedActivity() != null }
            val review = Robolectric.buildActivity(com.obtetix.checkout.OrderReviewActivity::class.java, shadowOf(form).nextStartedActivity).setup().get()
            Shop.waitFor("the order to review") { findText(review.window.decorView, "PLACE ORDER") != null }
            assertEquals(2, Shop.texts(review.window.decorView).count { it == "Edit" })
            clickText(review.window.decorView, "PLACE ORDER")
            Shop.waitFor("order complete") { shadowOf(review).peekNextStartedActivity()?.component?.className == com.obtetix.checkout.OrderCompleteActivity::class.java.name }
            assertEquals(1, Shop.server.user("buyer@example.com").orders.size)
            val charged = Shop.server.user("buyer@example.com").orders[0].getAsJsonArray("adjustments").map { it.asJsonObject }.first { it["name"].asString == "Shipped Shield" }
            assertEquals(fee, "$" + charged["amount"].asString)
            val placed = shadowOf(review).nextStartedActivity
            val complete = Robolectric.buildActivity(com.obtetix.checkout.OrderCompleteActivity::class.java, placed).setup().get()
            assertTrue(Shop.texts(complete.window.decorView).contains("Thank you for your order!"))
            // An item with no name or price still shows, with its quantity.
            val order = placed.getParcelableExtra<com.obtetix.model.Order>("ORDER_EXTRA_KEY")!!
            order.order_items[0].apply { name = null; price = null }
            val bare = Robolectric.buildActivity(com.obtetix.checkout.OrderCompleteActivity::class.java, android.content.Intent(placed).putExtra("ORDER_EXTRA_KEY", order as android.os.Parcelable)).setup().get()
            assertTrue(Shop.texts(bare.window.decorView).contains("Qty: 1"))
            // A total in English format is read in full under a comma-decimal locale.
            assertEquals(java.math.BigDecimal("1234.50"), order.apply { total = "1,234.50" }.getBigDecimalTotal(java.util.Locale.GERMANY))
            // An analytics item with no variation id or SKU is parcelled without unboxing a null.
            val bundle = android.os.Bundle().apply { putParcelable("item", com.obtetix.checkout.ItemParcelable(null, "Lamp", 129.0, 1, null)) }
            // Writing the bundle to a Parcel runs ItemParcelable's parcelling; recycle hands the
            // Parcel back.
            android.os.Parcel.obtain().apply { bundle.writeToParcel(this, 0); recycle() }
        } finally {
            com.stripe.android.Stripe.approving = false
        }
    }

    @Test
    fun anotherCountryAsksForTheStateAgain() {
        // Changing the country after a state was picked clears the state, so continuing is refused
        // with a toast.
        checkOut("canada@example.com") { it.processIntent(android.content.Intent().putExtra("PICKED_COUNTRY", com.obtetix.model.ParcelablePair("CA", "Canada"))) }
        assertEquals("You must select a state", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDeclinedThenApprovedPayPalTryChecksOutOnce() {
        addLampToCart("paypal@example.com")
        val payPal = cart.findViewById<android.view.View>(R.id.paypal_button)
        Shop.waitFor("PayPal ready") { payPal.isShown }
        // With no payer set, this first try is declined.
        payPal.performClick()
        Shop.waitFor("the decline") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.contains("PayPal") == true }
        val address = com.braintreepayments.api.models.PostalAddress("1 Main St", null, "Albany", "NY", "12207", "US")
        // With a payer set, the second click succeeds.
        com.braintreepayments.api.PayPal.approvingPayer = com.braintreepayments.api.models.PayPalAccountNonce("", "Ada", "Byron", "5185550100", address, address)
        try {
            payPal.performClick()
            Shop.waitFor("the review screen") { shadowOf(app).peekNextStartedActivity() != null }
            // Waits 2 s on a condition that is never true, so it always ends in the AssertionError
            // caught below; this gives a duplicate checkout time to start.
            Shop.waitFor("any second checkout", 2000) { false }
        } catch (waited: AssertionError) {
        } finally {
            com.braintreepayments.api.PayPal.approvingPayer = null
        }
        // Drains every started activity, so one review and one stored billing method show the
        // checkout ran once.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.className }.toList()
        assertEquals(1, started.count { it == com.obtetix.checkout.OrderReviewActivity::class.java.name })
        assertEquals(1, Shop.server.user("paypal@example.com").billingMethods.size)
    }

    @Test
    fun anItemThatNeedsTheBirthdayIsSoldOnceItIsGiven() {
        signIn(app, "birthday@example.com")
        // readyToOrder prepares an order for variation 1008, which needs a birthday.
        val order = readyToOrder(app, 1008)
        val review = open(android.content.Intent(app, com.obtetix.checkout.OrderReviewActivity::class.java).putExtra("ORDER_EXTRA_KEY", order as android.os.Parcelable))
        Shop.waitFor("the birthday row") { review.findViewById<android.view.View>(R.id.order_birthday_add_button)?.isShown == true }
        clickText(review.window.decorView, "PLACE ORDER")
        // The refusal has come once no LoaderFragment is left; the server then holds no order.
        Shop.waitFor("the refusal") { (review as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments.none { it is LoaderFragment } }
        assertTrue(Shop.server.user("birthday@example.com").orders.isEmpty())
        review.findViewById<android.view.View>(R.id.order_birthday_add_button).performClick()
        val request = shadowOf(review).nextStartedActivityForResult
        val birthday = open(request.intent)
        birthday.findViewById<android.widget.EditText>(R.id.birthday_edit_text).setText("04.01.1990")
        // The birthday is submitted through the options menu, and the result is then fed back to
        // the review.
        birthday.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.action_submit))
        Shop.waitFor("the birthday saved") { birthday.isFinishing }
        shadowOf(review).receiveResult(request.intent, shadowOf(birthday).resultCode, shadowOf(birthday).resultIntent)
        Shop.waitFor("the birthday to edit") { findText(review.window.decorView, "EDIT") != null }
        clickText(review.window.decorView, "PLACE ORDER")
        Shop.waitFor("the order placed") { Shop.server.user("birthday@example.com").orders.size == 1 }
    }

    @Test
    fun googlePayPricesWithTheWalletsAddressAndPlacesTheOrder() {
        val address = com.google.android.gms.identity.intents.model.UserAddress("Ada Byron", "9 Elm St", "Albany", "NY", "12207", "US", "5185550100")
        // The wallet's address differs from any form entry, so the review must be priced for 9 Elm
        // St.
        com.google.android.gms.wallet.PaymentsClient.approvingPayer = com.google.android.gms.wallet.GooglePayer(com.stripe.android.model.Card.create("4242424242424242", 4, 30, "123"), address)
        try {
            addLampToCart("googlepay@example.com")
            val button = cart.findViewById<android.view.View>(R.id.googlepay_button)
            Shop.waitFor("Google Pay ready") { button.isShown }
            button.performClick()
            Shop.waitFor("the Google Pay review") { shadowOf(app).peekNextStartedActivity()?.component?.className == com.obtetix.checkout.GooglePayReviewActivity::class.java.name }
            val review = open(shadowOf(app).nextStartedActivity)
            Shop.waitFor("the order priced for the wallet's address") { findText(review.window.decorView, "PLACE ORDER") != null && Shop.texts(review.window.decorView).any { it.contains("9 Elm St") } }
            clickText(review.window.decorView, "PLACE ORDER")
            Shop.waitFor("the order placed") { Shop.server.user("googlepay@example.com").orders.size == 1 }
        } finally {
            com.google.android.gms.wallet.PaymentsClient.approvingPayer = null
        }
    }

    @Test
    fun samsungPayPlacesTheOrderWithTheSheetsAddresses() {
        val home = com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo.Address("Ada Byron", "9 Elm St", "", "Albany", "NY", "USA", "12207", "5185550100")
        com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager.approvingPayer =
            com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager.Payer(com.samsung.android.sdk.samsungpay.v2.SpaySdk.Brand.VISA, "4242", "1230", home, home)
        try {
            // Launched again after the payer is set, so the new activity sees it from its start.
            app = launchPastTheWall()
            addLampToCart("samsungpay@example.com")
            val button = cart.findViewById<android.view.View>(R.id.pay_button)
            Shop.waitFor("Samsung Pay ready") { button.isShown }
            button.performClick()
            // Samsung Pay goes straight to order complete without a review screen.
            Shop.waitFor("order complete") { shadowOf(app).peekNextStartedActivity()?.component?.className == com.obtetix.checkout.OrderCompleteActivity::class.java.name }
            assertEquals("9 Elm St", Shop.server.user("samsungpay@example.com").orders[0].getAsJsonObject("shipping_address")["address1"].asString)
        } finally {
            com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager.approvingPayer = null
        }
    }

    @Test
    fun aReturningBuyerGoesStraightToTheReview() {
        signIn(app, "returning@example.com")
        // A first order saves the address and card, so the second checkout skips the first-time
        // form.
        placeOrder(app)
        addLampToCart("returning@example.com")
        clickText(cart, "Checkout")
        assertEquals(com.obtetix.checkout.OrderReviewActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun shippingProtectionIsTurnedOffByTouchAndLearnMoreOpens() {
        addLampToCart("shield@example.com")
        val shield = cart.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.shield_switch)
        assertTrue(shield.isChecked && Shop.server.user("shield@example.com").shippedShield)
        // A touch-down is dispatched before the click, so the switch sees a touch and not only a
        // programmatic click.
        shield.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shield.performClick()
        Shop.waitFor("the shield off on the server") { !Shop.server.user("shield@example.com").shippedShield }
        cart.findViewById<android.view.View>(R.id.learn_more).performClick()
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() is com.mineno.shippedshield.widget.LearnMoreDialog)
    }

    @Test
    fun aDeclinedCardPlacesNoOrderAndShowsTheError() {
        val form = checkOut("declined@example.com")
        // Without Stripe.approving the card is declined.
        Shop.waitFor("the error") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Your card was declined." }
        // No review screen may be among any activity the form started.
        val started = generateSequence { shadowOf(form).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(com.obtetix.checkout.OrderReviewActivity::class.java.name !in started)
        assertTrue(Shop.server.user("declined@example.com").orders.isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class StatePickerTest {
    @Test
    fun theStatePickerListsTheChosenCountrysStates() {
        val intent = android.content.Intent().putExtra("COUNTRY_CODE_KEY", "CA")
        val picker = Robolectric.buildActivity(com.obtetix.checkout.StatePickerActivity::class.java, intent).setup().get()
        val list = picker.findViewById<ListView>(R.id.picker_listview)
        // Row 0 is skipped; the other rows give the state names.
        val names = (1 until list.adapter.count).map { ((list.adapter.getItem(it) as com.obtetix.checkout.PairItem).pair.second as String) }
        // Canada has 13 entries, and none are United States states.
        assertEquals(13, names.size)
        assertTrue(names.contains("Ontario") && !names.contains("Texas"))
        // For Ireland the picker lists counties such as Cork.
        val irish = Robolectric.buildActivity(com.obtetix.checkout.StatePickerActivity::class.java, android.content.Intent().putExtra("COUNTRY_CODE_KEY", "IE")).setup().get()
        val counties = irish.findViewById<ListView>(R.id.picker_listview).adapter
        assertTrue((1 until counties.count).any { (counties.getItem(it) as com.obtetix.checkout.PairItem).pair.second == "Cork" })
    }
}
