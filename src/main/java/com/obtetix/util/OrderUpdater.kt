/*
 * Keeps the latest order, which may be null, and pushes it to registered observers.
 */
package com.obtetix.util

import com.obtetix.model.Order
import java.util.Observable

object OrderUpdater : Observable() {
    var order: Order? = null

    fun updateOrder(order: Order?) {
        this.order = order
        setChanged()
        notifyObservers(order)
    }
}
