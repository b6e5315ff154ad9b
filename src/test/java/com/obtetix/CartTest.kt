package com.obtetix

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obtetix.util.network.NetworkTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.app.Activity
import android.widget.ListView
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
        Shop.server
        NetworkTask.clearCookieStore()
        app = launchApp { it.putExtra(MainNavActivity.OPEN_EXTRA_KEY, true) } as MainNavActivity
    }

    private fun screen() = app.window.decorView

    private fun shown() = app.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName }

    private fun addLampToCart(email: String) {
        signIn(app, email)
        Shop.waitFor("the feed") { findText(screen(), "MODERN LIGHTING") != null }
        clickText(screen(), "MODERN LIGHTING")
        Shop.waitFor("the sale's products") { findText(screen(), "Arc Floor Lamp") != null }
        clickText(screen(), "Arc Floor Lamp")
        Shop.waitFor("the product") { shown() == listOf("ProductFragment") && findText(screen(), "Add to cart") != null }
        findText(screen(), "Black")!!.performClick()
        val request = shadowOf(app).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ProductVariationActivity::class.java, request.intent).setup().get()
        val choices = picker.findViewById<ListView>(R.id.product_variation_listview)
        choices.performItemClick(choices.getChildAt(1), 1, 1)
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        // The add that the cart button's Extend offer ends in, without a plan.
        val product = app.supportFragmentManager.fragments.first { it is ProductFragment } as ProductFragment
        product.addToCart(findText(screen(), "Add to cart"))
        Shop.waitFor("the cart") { findText(screen(), "Checkout") != null && Shop.server.user(email).cart.isNotEmpty() }
        cart = product.childFragmentManager.fragments.first { it is com.obtetix.checkout.OrderFragment }.requireView()
        Shop.waitFor("the cart's rows") { findText(cart, "ARC FLOOR LAMP - BLACK") != null }
    }

    private lateinit var cart: android.view.View

    @Test
    fun addChangeQuantityAndRemove() {
        addLampToCart("cart@example.com")
        assertTrue(findText(cart, "Qty: 1") != null && findText(cart, "\$129.00") != null)
        clickText(cart, "+")
        Shop.waitFor("two lamps") { findText(cart, "Qty: 2") != null && findText(cart, "\$258.00") != null }
        assertEquals(2, Shop.server.user("cart@example.com").cart.values.single())
        clickText(cart, "Remove")
        Shop.waitFor("the empty cart") { Shop.server.user("cart@example.com").cart.isEmpty() && findText(cart, "ARC FLOOR LAMP - BLACK") == null }
    }
}

@RunWith(RobolectricTestRunner::class)
class StatePickerTest {
    @Test
    fun theStatePickerListsTheChosenCountrysStates() {
        val intent = android.content.Intent().putExtra("COUNTRY_CODE_KEY", "CA")
        val picker = Robolectric.buildActivity(com.obtetix.checkout.StatePickerActivity::class.java, intent).setup().get()
        val list = picker.findViewById<ListView>(R.id.picker_listview)
        val names = (1 until list.adapter.count).map { ((list.adapter.getItem(it) as com.obtetix.checkout.PairItem).pair.second as String) }
        assertEquals(13, names.size)
        assertTrue(names.contains("Ontario") && !names.contains("Texas"))
    }
}
