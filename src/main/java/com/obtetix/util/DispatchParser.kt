package com.obtetix.util

import android.net.Uri

class DispatchParser {

    companion object {
        /**
         * Routes by the first path segment. For example, /sales/abc gives a sale in tab 0,
         * /sales/holiday gives tab 1 and /sales/a/b gives a product. Other /sales depths fall
         * through to the host check.
         */
        fun deepLink(uri: Uri): DeeplinkDispatch? {
            val paths = uri.pathSegments
            val size = paths.size

            if (size > 0) {
                when (paths[0]) {
                    "stores" -> {
                        return DeeplinkDispatch(1, DispatchBuilder.storeItem(uri))
                    }
                    "sales" -> {
                        if (paths.size == 1) {
                            return DeeplinkDispatch(0, DispatchBuilder.salesFragment(uri))
                        } else if (paths.size == 2) {
                            if (paths[1] == "holiday") {
                                return DeeplinkDispatch(1, DispatchBuilder.holidayStoreItem(uri))
                            }
                            return DeeplinkDispatch(0, DispatchBuilder.saleItem(uri))
                        } else if (paths.size == 3) {
                            // product page
                            return DeeplinkDispatch(0, DispatchBuilder.productItem(uri))
                        }
                    }
                    "cart" -> {
                        return DeeplinkDispatch(3, DispatchBuilder.cartItem(uri))
                    }
                    "iconic" -> {
                        return DeeplinkDispatch(0, DispatchBuilder.showroomItem())
                    }
                }
            }

            // Generic catch for all URLs
            if (isAppHost(uri.host)) {
                return DeeplinkDispatch(0, DispatchBuilder.webViewItem(uri))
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
