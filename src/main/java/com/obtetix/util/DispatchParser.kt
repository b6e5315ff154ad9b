package com.obtetix.util

import android.net.Uri
import com.obtetix.MainNavActivity.Companion.INDEX_BROWSE
import com.obtetix.MainNavActivity.Companion.INDEX_CART
import com.obtetix.MainNavActivity.Companion.INDEX_SALES

class DispatchParser {

    companion object {
        /**
         * Routes by the first path segment. For example, /sales/abc gives a sale in the sales tab,
         * /sales/holiday gives the browse tab and /sales/a/b gives a product. Other /sales depths fall
         * through to the host check.
         */
        fun deepLink(uri: Uri): DeeplinkDispatch? {
            val paths = uri.pathSegments
            val size = paths.size

            if (size > 0) {
                when (paths[0]) {
                    "stores" -> {
                        return DeeplinkDispatch(INDEX_BROWSE, DispatchBuilder.storeItem(uri))
                    }
                    "sales" -> {
                        if (paths.size == 1) {
                            return DeeplinkDispatch(INDEX_SALES, DispatchBuilder.salesFragment(uri))
                        } else if (paths.size == 2) {
                            if (paths[1] == "holiday") {
                                return DeeplinkDispatch(INDEX_BROWSE, DispatchBuilder.holidayStoreItem(uri))
                            }
                            return DeeplinkDispatch(INDEX_SALES, DispatchBuilder.saleItem(uri))
                        } else if (paths.size == 3) {
                            // product page
                            return DeeplinkDispatch(INDEX_SALES, DispatchBuilder.productItem(uri))
                        }
                    }
                    "cart" -> {
                        return DeeplinkDispatch(INDEX_CART, DispatchBuilder.cartItem(uri))
                    }
                    "iconic" -> {
                        return DeeplinkDispatch(INDEX_SALES, DispatchBuilder.showroomItem())
                    }
                }
            }

            // Generic catch for all URLs
            if (isAppHost(uri.host)) {
                return DeeplinkDispatch(INDEX_SALES, DispatchBuilder.webViewItem(uri))
            }

            // Generic log statement for deeplinks that fall through
            TomoExceptionLogger.setString("url", uri.toString())
            TomoExceptionLogger.log("Could not handle deeplink")

            return null
        }

        private fun isAppHost(host: String?): Boolean {
            // Case-insensitive. The leading dot means only real subdomains match, so
            // xhomegoods.example is rejected. A null host gives false.
            val name = host?.lowercase() ?: return false
            return name == "homegoods.example" || name.endsWith(".homegoods.example")
        }
    }
}
