package com.obtetix

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.obtetix.model.OrderItem

/**
 * Shows one image per order item. The list is held by reference, so notify the adapter after
 * changing it.
 */
class OrderItemCarouselListAdapter(private val context: Context, private val orderItems: ArrayList<OrderItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    var listener: OrderItemCarouselListener? = null

    override fun getItemCount(): Int {
        return orderItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.order_carousel_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * The cast cannot fail, because onCreateViewHolder only ever creates ViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val imageView = viewHolder.imageView

        populateImageViewWithItem(imageView, orderItems[position])

        imageView.setOnClickListener {
            // Read at tap time, so a row moved by a later single-item change picks its own item.
            listener?.onOrderItemSelected(orderItems[viewHolder.adapterPosition])
        }
    }

    /**
     * Items with a null photo start no Glide load; the row drops the picture and any pending load
     * of the item it showed before.
     */
    private fun populateImageViewWithItem(imageView: ImageView, item: OrderItem) {
        item.photo?.let {
            Glide.with(context).load(item.photo).transition(DrawableTransitionOptions.withCrossFade()).into(imageView)
        } ?: Glide.with(context).clear(imageView)
    }



    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.order_item_image_view)
    }
}
