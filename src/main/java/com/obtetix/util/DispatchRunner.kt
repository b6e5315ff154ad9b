/*
 * Turns a DispatchItem into a new fragment instance by matching its title against the
 * DispatchFragment titles. It then attaches the url as an argument under urlKey. An unknown title
 * yields null. Arguments are set only when both url and urlKey are present, so otherwise the
 * fragment starts with no arguments.
 */
package com.obtetix.util

import android.os.Bundle
import com.obtetix.BaseFragment
import com.obtetix.ProductFragment
import com.obtetix.SaleFragment
import com.obtetix.SalesFragment
import com.obtetix.ShowroomFragment
import com.obtetix.StoreFragment
import com.obtetix.WebViewFragment
import com.obtetix.checkout.OrderFragment

class DispatchRunner {

    companion object {

        fun buildFragment(dispatchItem: DispatchItem): BaseFragment? {
            val fragment = fragmentFromTitle(dispatchItem.itemTitle)

            if (fragment != null && dispatchItem.url != null && dispatchItem.urlKey != null) {
                val bundle = Bundle()
                bundle.putString(dispatchItem.urlKey, dispatchItem.url)
                fragment.arguments = bundle
            }

            return fragment
        }

        /**
         * Titles are compared exactly and case-sensitively, so "Sale" or an empty string matches
         * nothing and gives null.
         */
        private fun fragmentFromTitle(title: String): BaseFragment? {
            return if (title == DispatchFragment.SALES_FRAGMENT.title) {
                SalesFragment()
            } else if (title == DispatchFragment.SALE_FRAGMENT.title) {
                SaleFragment()
            } else if (title == DispatchFragment.STORE_FRAGMENT.title) {
                StoreFragment()
            } else if (title == DispatchFragment.PRODUCT_FRAGMENT.title) {
                ProductFragment()
            } else if (title == DispatchFragment.ORDER_FRAGMENT.title) {
                OrderFragment()
            } else if (title == DispatchFragment.WEB_FRAGMENT.title) {
                WebViewFragment()
            } else if (title == DispatchFragment.SHOWROOM_FRAGMENT.title) {
                ShowroomFragment()
            } else {
                null
            }
        }
    }

    /**
     * These title strings must match the titles that DispatchItems carry. Renaming one leaves
     * items with the old value unroutable.
     */
    enum class DispatchFragment(val title: String) {
        SALES_FRAGMENT("sales"),
        SALE_FRAGMENT("sale"),
        STORE_FRAGMENT("store"),
        PRODUCT_FRAGMENT("product"),
        /**
         * The cart destination uses the title "cart" but builds an OrderFragment.
         */
        ORDER_FRAGMENT("cart"),
        WEB_FRAGMENT("web"),
        SHOWROOM_FRAGMENT("showroom")
    }

}
