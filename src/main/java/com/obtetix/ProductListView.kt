/*
 * Shows products in a two-column selectable list: each row pairs a left product with an optional
 * right product and fills both cells from one inflated layout. makeItemRows pairs items two at a
 * time, and loadMoreRows first fills an empty right slot on the last row before pairing the rest.
 * While editing, a cell click toggles the product in selectedItems and redraws its overlay;
 * otherwise the click reports the product to the listener.
 */
package com.obtetix

import android.content.Context
import android.text.Spannable
import android.text.style.StrikethroughSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.obtetix.model.Product
import java.text.DecimalFormat

class ProductListView(context: Context, attrs: AttributeSet) : SelectableListView<Product>(context, attrs) {


    /**
     * Inner, so it can read the outer view's isEditing, selectedItems, imageWidth and listener;
     * rightProduct is a var so loadMoreRows can fill it later.
     */
    private inner class ProductRowItem(var leftProduct: Product, var rightProduct: Product?) : HeaderListAdapter.ListItem() {

        /**
         * convertView may be a recycled row, so every cell's visibility, image and overlay is set
         * again on each call rather than relying on its previous state.
         */
        override fun getView(inflater: LayoutInflater, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            if (v == null) {
                v = inflater.inflate(R.layout.sale_row, null)
            }

            val leftProduct = leftProduct

            val productLeft = v.findViewById<View>(R.id.sale_row_product_left)
            setupProduct(leftProduct, productLeft)

            val productRight = v.findViewById<View>(R.id.sale_row_product_right)
            val rP = rightProduct
            if (rP != null) {
                productRight.visibility = View.VISIBLE
                setupProduct(rP, productRight)
            } else {
                // INVISIBLE rather than GONE keeps the empty right cell's space in the row.
                productRight.visibility = View.INVISIBLE
            }

            return v
        }

        private fun setupProduct(product: Product, productView: View) {
            val nameText = productView.findViewById<TextView>(R.id.sale_product_name)
            val priceText = productView.findViewById<TextView>(R.id.sale_product_price)
            val df = DecimalFormat("#.00")
            // With the pattern "#.00" a price of "12.5" is shown as "$12.50".
            priceText.text = "$" + df.format(product.price.toDoubleOrNull())

            val retailPriceText = productView.findViewById<TextView>(R.id.sale_product_retail_price)
            retailPriceText.text = "$" + df.format(product.retail_price.toDoubleOrNull())
            val wordtoSpan: Spannable = retailPriceText.getText() as Spannable
            // The strikethrough covers the whole formatted retail price, from index 0 to its
            // length.
            wordtoSpan.setSpan(StrikethroughSpan(), 0, retailPriceText.getText().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Compares the raw price strings, not the formatted text.
            if (product.price == product.retail_price) {
                retailPriceText.visibility = View.INVISIBLE
            } else {
                retailPriceText.visibility = View.VISIBLE
            }

            nameText.text = product.name

            val imageView = productView.findViewById<ImageView>(R.id.sale_image_view)
            // Clearing the image first stops a recycled cell from showing the previous product's
            // photo while Glide loads the new one.
            imageView.setImageBitmap(null)
            imageView.tag = product.default_photo
            // The image is kept square, imageWidth on each side.
            imageView.layoutParams = FrameLayout.LayoutParams(imageWidth, imageWidth)


            Glide.with(productView)
                    .load(product.default_photo)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)

            val soldOutLayout: LinearLayout = productView.findViewById<View>(R.id.sold_out_layout) as LinearLayout
            soldOutLayout.visibility = if (product.sold_out) View.VISIBLE else View.GONE

            val quantityTextView: TextView = productView.findViewById<View>(R.id.sale_quantity_textview) as TextView
            // Hidden when sold out, or when limited_quantity is a Boolean and the product is not
            // in carts; otherwise the text is "Reserved" or a count such as 3.0 shown as "Fewer
            // than 3 left".
            if ((product.limited_quantity is Boolean && !product.product_in_carts) || product.sold_out) {
                quantityTextView.visibility = View.GONE
            } else {
                var quantityText = ""
                if (product.product_in_carts) {
                    quantityText = "Reserved"
                } else {
                    val quantityFormat = String.format("%.0f", product.limited_quantity)
                    quantityText = "Fewer than $quantityFormat left"
                }
                quantityTextView.text = quantityText
                quantityTextView.visibility = View.VISIBLE
            }

            val holidayShippingImage = productView.findViewById<View>(R.id.holiday_shipping_icon)
            holidayShippingImage.visibility = if (product.holiday_shipping) View.VISIBLE else View.GONE


            // Rebound on every getView call, so the listener always captures this cell's current
            // product.
            productView.setOnClickListener {
                if (isEditing) {
                    // Add or remove from the selected items
                    var isSelected = !selectedItems.contains(product)
                    if (!isSelected) {
                        selectedItems.remove(product)
                    } else {
                        selectedItems.add(product)
                    }
                    setSelectedOverlay(isSelected, productView)

                    selectableListViewListener?.selectedItemsUpdated()
                } else {
                    selectableListViewListener?.itemChosen(product)
                }
            }

            // Outside editing the overlay is always cleared, even if selectedItems still holds the
            // product.
            var isSelected = false
            if (isEditing) {
                if (selectedItems.contains(product)) {
                    isSelected = true
                }
            }
            setSelectedOverlay(isSelected, productView)
        }

        private fun setSelectedOverlay(isSelected: Boolean, productView: View) {
            val deleteOverlayForLeft = productView.findViewById<View>(R.id.delete_selected_overlay)
            val contentFrameForLeft = productView.findViewById<View>(R.id.content_frame)
            if (isSelected) {
                deleteOverlayForLeft.visibility = View.VISIBLE
                // A selected cell shows the delete overlay and dims its content to 10% opacity.
                contentFrameForLeft.alpha = .10f
            } else {
                deleteOverlayForLeft.visibility = View.INVISIBLE
                contentFrameForLeft.alpha = 1f
            }
        }
    }

    /**
     * Pairs consecutive items: five products give rows (0,1), (2,3) and (4,null); an empty list
     * gives no rows.
     */
    override  fun makeItemRows(items: List<Product>): MutableList<HeaderListAdapter.Item> {
        val rows = ArrayList<HeaderListAdapter.Item>()

        var i = 0
        while (i < items.size) {
            // If there are no more products, then the right is null
            var right: Product? = null

            // Otherwise place the next product there
            if (items.size > i + 1) {
                right = items[i + 1]

            }

            val row = ProductRowItem(items[i], right)
            rows.add(row)

            i += 2
        }

        return rows
    }

    /**
     * Example: if the last row is (A,null) and the new items are [B,C,D], the last row becomes
     * (A,B) and one row (C,D) is appended.
     */
    override fun loadMoreRows(items: MutableList<Product>?) {
        if (items != null) appendItems(items)
        // The adapter's last position is used as an index into itemRows and cast to
        // ProductRowItem.
        val lastAdapterIndex = adapter.count - 1
        if (lastAdapterIndex >= 0) {
            val lastRow = itemRows[lastAdapterIndex] as ProductRowItem
            if (lastRow.rightProduct == null && items != null && items.size > 0) {
                // Takes the first new product out of the caller's list, so makeItemRows below does
                // not place it a second time.
                lastRow.rightProduct = items.removeAt(0)
            }
        }

        if (items != null) {
            val rows = makeItemRows(items)
            itemRows.addAll(rows)
            // Notifying the adapter also redraws the last row whose right slot may have just been
            // filled.
            listAdapter?.notifyDataSetChanged()
            selectableListViewListener?.listUpdated()
        }
    }


}
