/*
 * Models the stages an order passes through, parses them from lowercase status text, and maps each
 * stage to a display title, a color resource and a status icon. Declaration order matters, because
 * postShipping compares stages by position.
 */
package com.obtetix

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

enum class OrderStatus {
    ORDERED, PO_SENT, EN_ROUTE, DISPATCHED, PACKED_RECENTLY, PACKED, SHIPPED_RECENTLY, SHIPPED, DELIVERED_RECENTLY, DELIVERED;

    companion object {
        /**
         * Only the exact lowercase text matches, so any other case or spacing returns null; both
         * "new" and "ordered" give ORDERED.
         */
        fun statusForString(string: String): OrderStatus? {
            return when (string) {
                "new", "ordered" -> ORDERED
                "po sent" -> PO_SENT
                "en route to warehouse" -> EN_ROUTE
                "dispatched for packing" -> DISPATCHED
                "packed recently" -> PACKED_RECENTLY
                "packed" -> PACKED
                "shipped recently" -> SHIPPED_RECENTLY
                "shipped" -> SHIPPED
                "delivered recently" -> DELIVERED_RECENTLY
                "delivered" -> DELIVERED
                else -> null
            }
        }
    }

    /**
     * Each recent variant shares its plain variant's title, except DELIVERED_RECENTLY, which reads
     * "Delivered Recently".
     */
    fun title(): String {
        return when (this) {
            ORDERED           -> "Ordered"
            PO_SENT           -> "PO sent"
            EN_ROUTE          -> "En route to warehouse"
            DISPATCHED        -> "Dispatched for packing"
            PACKED_RECENTLY   -> "Packed"
            PACKED            -> "Packed"
            SHIPPED_RECENTLY  -> "Shipped"
            SHIPPED           -> "Shipped"
            DELIVERED         -> "Delivered"
            DELIVERED_RECENTLY-> "Delivered Recently"
        }
    }

    /**
     * Returns a color resource id, not a color value, so callers must resolve it through a Context
     * before drawing.
     */
    @ColorRes
    fun color(): Int {
        return when (this) {
            ORDERED           -> R.color.tomo_blue
            PO_SENT           -> R.color.tomo_blue
            EN_ROUTE          -> R.color.tomo_blue
            DISPATCHED        -> R.color.tomo_blue
            PACKED_RECENTLY   -> R.color.tomo_blue
            PACKED            -> R.color.dark_gray_text
            SHIPPED_RECENTLY  -> R.color.tomo_green
            SHIPPED           -> R.color.dark_gray_text
            DELIVERED_RECENTLY-> R.color.tomo_green
            DELIVERED         -> R.color.dark_gray_text
        }
    }

    /**
     * Recent variants get a colored icon and plain variants a black one.
     */
    @DrawableRes fun image(): Int
    {
        return when (this){
            ORDERED           ->   R.drawable.status_icon_ordered
            PO_SENT           ->   R.drawable.status_icon_po_sent
            EN_ROUTE          ->   R.drawable.status_icon_en_route
            DISPATCHED        ->   R.drawable.status_icon_dispatched
            PACKED            ->   R.drawable.status_icon_packed_black
            PACKED_RECENTLY   ->   R.drawable.status_icon_packed_blue
            SHIPPED           ->   R.drawable.status_icon_shipped_black
            SHIPPED_RECENTLY  ->   R.drawable.status_icon_shipped_green
            DELIVERED         ->   R.drawable.status_icon_delivered_black
            DELIVERED_RECENTLY->   R.drawable.status_icon_delivered_green
        }
    }

    /**
     * Compares by declaration order, so only SHIPPED, DELIVERED_RECENTLY and DELIVERED are true.
     * SHIPPED_RECENTLY is false because SHIPPED is declared after it, and reordering the entries
     * changes the result.
     */
    fun postShipping(): Boolean = this > SHIPPED_RECENTLY
}
