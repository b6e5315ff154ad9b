/*
 * Broadcasts an order-completion success flag to every registered java.util.Observable observer.
 */
package com.obtetix.util

import java.util.Observable

object OrderCompleteUpdater : Observable() {
    fun updateOrder(
        success: Boolean
    ) {
        // notifyObservers does nothing unless setChanged was called first.
        setChanged()
        notifyObservers(success)
    }
}
