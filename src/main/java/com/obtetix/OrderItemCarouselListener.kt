/*
 * Callback that receives the order item tapped in the carousel.
 */
package com.obtetix

import com.obtetix.model.OrderItem

interface OrderItemCarouselListener {
    fun onOrderItemSelected(orderItem: OrderItem)
}
