/*
 * Lists order items in a RecyclerView, one expired_order_item row per item, from a list fixed at
 * construction. The adapter creates a holder for each inflated row and binds by index. Each holder
 * looks up its four views once, then fills them for whatever item it is bound to and loads the
 * photo with Glide.
 */
package com.obtetix

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.obtetix.model.OrderItem
import com.obtetix.util.CustomFontTextView

class ExpiredOrderItemsAdapter(private val orderItems: List<OrderItem>) :
    RecyclerView.Adapter<ExpiredOrderItemsAdapter.ExpiredOrderItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExpiredOrderItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.expired_order_item, parent, false)
        return ExpiredOrderItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return orderItems.size
    }

    override fun onBindViewHolder(holder: ExpiredOrderItemViewHolder, position: Int) {
        holder.setOrderItem(orderItems[position])
    }

    class ExpiredOrderItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Views are found once per holder, so rebinding while scrolling does no lookups.
         */
        private val itemImageView: ImageView = itemView.findViewById(R.id.expired_item_image_view)
        /**
         * The labels are found as CustomFontTextView but kept as TextView, since only their text
         * is set.
         */
        private val itemLabel: TextView = itemView.findViewById<CustomFontTextView>(R.id.expired_item_label)
        private val priceLabel: TextView = itemView.findViewById<CustomFontTextView>(R.id.expired_item_price_label)
        private val quantityLabel: TextView = itemView.findViewById<CustomFontTextView>(R.id.expired_item_quantity_label)

        fun setOrderItem(item: OrderItem) {
            itemLabel.text = item.name
            // The first $ is a literal dollar sign before the template, so a price of 12.5 shows
            // as $12.5 with no rounding or padding.
            priceLabel.text =
                "$${item.price}"
            quantityLabel.text = "Qty: ${item.quantity}"

            // Glide is bound to the image view, so a recycled row's old load is replaced when it
            // is rebound to another photo.
            Glide.with(itemImageView)
                .load(item.photo)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(itemImageView)
        }
    }

}
