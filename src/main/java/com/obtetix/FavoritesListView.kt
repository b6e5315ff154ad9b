/*
 * Shows favourite products and brands two per row in a selectable list. makeItemRows pairs a batch
 * of items into FavoritableRowItem rows, and loadMoreRows adds a new batch by first filling an
 * empty right slot in the last row. Each row binds its one or two items through setupFavoritable,
 * which switches the shared frame layout between a product view and a brand view. While isEditing
 * is set, taps add or remove items in the inherited selectedItems and redraw a dimming overlay.
 * Otherwise a tap reports the item to selectableListViewListener as chosen.
 */
package com.obtetix

import android.content.Context
import android.text.Spannable
import android.text.style.StrikethroughSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.obtetix.model.Brand
import com.obtetix.model.Product

import java.text.DecimalFormat

import kotlin.math.roundToInt

class FavoritesListView : SelectableListView<Favoritable> {

    /**
     * Example: with rows (a, b) and (c, empty) and a batch [d, e, f], d moves into the last row
     * and e, f become a new row. appendItems is called before d is removed from the batch, and
     * makeItemRows sees only what remains. A null batch changes no rows and sends no
     * notifications.
     */
    override fun loadMoreRows(items: MutableList<Favoritable>?) {
        if (items != null) appendItems(items)
        val count = adapter.count
        if (count > 0){
            // Fill the empty right slot of the last row before adding new rows
            (itemRows[count - 1] as FavoritableRowItem).apply {
                if (rightItem == null && items != null && items.isNotEmpty()) {
                    rightItem = items.removeAt(0)
                }
            }
        }
        items?.let {
            itemRows.addAll(makeItemRows(items))
            listAdapter?.notifyDataSetChanged()
            selectableListViewListener?.listUpdated()
        }
    }

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes)

    /**
     * Pairs items in order, and an odd count leaves the last row with a null right item: five
     * items give rows (0, 1), (2, 3), (4, null).
     */
    override fun makeItemRows(items: List<Favoritable>): MutableList<HeaderListAdapter.Item> {
        return mutableListOf<HeaderListAdapter.Item>().apply {
            for (i in 0 until items.size step 2) {
                val item = items[i]
                val rightItem = if (items.size > i + 1) items[i + 1] else null
                add(FavoritableRowItem(item, rightItem))
            }
        }
    }

    /**
     * Holds one row's left and right items; they are var so that loadMoreRows can fill the right
     * slot of an existing row later.
     */
    private inner class FavoritableRowItem(
        var leftItem: Favoritable,
        var rightItem: Favoritable?
    ) : HeaderListAdapter.ListItem() {

        /**
         * Brand images are 24dp narrower than product images: at density 2.0, an imageWidth of
         * 300px gives 300 - 48 = 252px.
         */
        val brandImageWidth = (imageWidth - dpToPx(24F)).roundToInt()

        /**
         * A recycled convertView is bound again in full, so every visibility, image and listener
         * set below must be set for each item. Inflating with a null parent drops the layout
         * params from the row's root.
         */
        override fun getView(inflater: LayoutInflater, convertView: View?, parent: ViewGroup): View {
            val rowView = convertView
            ?: inflater.inflate(R.layout.favorite_row, null)

            setupFavoritable(leftItem, rowView.findViewById(R.id.left_favorite_frame))
            rowView.findViewById<View>(R.id.right_favorite_frame).let {
                if (rightItem != null) {
                    it.visibility = View.VISIBLE
                    setupFavoritable(rightItem!!, rowView.findViewById(R.id.right_favorite_frame))
                } else {
                    // INVISIBLE rather than GONE keeps the right slot's space, so a lone left item
                    // keeps its usual width.
                    it.visibility = View.INVISIBLE
                }
            }
            return rowView
        }

        private fun setupFavoritable(favoritable: Favoritable, favoriteView: View) {
            // Any type other than Product or Brand falls through and leaves the frame as it was
            // last bound.
            when (favoritable) {
                is Product -> setupProduct(favoritable, favoriteView)
                is Brand -> setupBrand(favoritable, favoriteView)
            }
        }

        private fun setupBrand(brand: Brand, favoriteView: View) {

            favoriteView.findViewById<View>(R.id.product_view).visibility = View.GONE

            favoriteView.findViewById<View>(R.id.brand_view).also { brandView ->
                brandView.visibility = View.VISIBLE

                brandView.findViewById<TextView>(R.id.brand_name_text_view).text = brand.name

                // Exactly one image uses the full square; null, empty or two or more images go to
                // the four-cell layout.
                if (brand.brandImages?.size == 1) {
                    setupSingleImageBrand(brand, favoriteView)
                } else {
                    setupMultiImageBrand(brand, favoriteView)
                }

                // While editing, a tap adds the brand to selectedItems or removes it and redraws
                // its overlay; otherwise the brand is reported as chosen.
                brandView.setOnClickListener {
                    if (isEditing) {
                        val isSelecting = !selectedItems.contains(brand)
                        if (!isSelecting) {
                            selectedItems.remove(brand)
                        } else {
                            selectedItems.add(brand)
                        }
                        setSelectedOverlay(isSelecting, brandView)

                        selectableListViewListener?.selectedItemsUpdated()
                    } else {
                        selectableListViewListener?.itemChosen(brand)
                    }
                }

                // Set on every bind so a recycled view does not keep another item's overlay, and
                // cleared whenever editing is off.
                setSelectedOverlay(isEditing && selectedItems.contains(brand), brandView)
            }

        }

        private fun setupSingleImageBrand(brand: Brand, favoriteView: View) {
            favoriteView.findViewById<View>(R.id.multi_brand_images_content).visibility = View.GONE
            val brandImageView = favoriteView.findViewById<ImageView>(R.id.full_brand_image_view)
            brandImageView.visibility = View.VISIBLE
            // Clearing the old bitmap first keeps a recycled view from showing the previous item's
            // image while Glide loads. This path runs only when brandImages has exactly one entry,
            // so first() has an element.
            brandImageView.setImageBitmap(null)
            brandImageView.tag = brand.brandImages?.let {
                it.first()
            }
            brandImageView.layoutParams = FrameLayout.LayoutParams(brandImageWidth, brandImageWidth)
            Glide.with(favoriteView)
                    .load(brand.brandImages?.first())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(brandImageView)
        }

        private fun setupMultiImageBrand(brand: Brand, favoriteView: View) {
            favoriteView.findViewById<View>(R.id.full_brand_image_view).visibility = View.GONE

            val favoritesMultiImageView = favoriteView.findViewById<View>(R.id.multi_brand_images_content)
            favoritesMultiImageView.visibility = View.VISIBLE

            favoritesMultiImageView.layoutParams = FrameLayout.LayoutParams(brandImageWidth, brandImageWidth)

            val imageViews = listOf<ImageView>(
                    favoritesMultiImageView.findViewById(R.id.brand_image_1),
                    favoritesMultiImageView.findViewById(R.id.brand_image_2),
                    favoritesMultiImageView.findViewById(R.id.brand_image_3),
                    favoritesMultiImageView.findViewById(R.id.brand_image_4))
            // Each of the four cells is cleared first, and cells past the end of brandImages
            // return early and stay blank, so a brand with two images fills two cells.
            imageViews.forEachIndexed { i, imageView ->
                imageView.setImageBitmap(null)

                val url = brand.brandImages?.getOrNull(i) ?: return@forEachIndexed
                imageView.tag = brand.brandImages?.let {
                    it.first()
                }
                // Each cell gets half the container's side: a 252px container gives 126px cells.
                imageView.layoutParams = LinearLayout.LayoutParams(brandImageWidth / 2, brandImageWidth / 2)
                Glide.with(favoriteView)
                        .load(url)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView)
            }
        }

        private fun setupProduct(product: Product, favoriteView: View) {

            favoriteView.findViewById<View>(R.id.brand_view).visibility = View.GONE

            favoriteView.findViewById<View>(R.id.product_view).also { productView ->
                productView.visibility = View.VISIBLE

                val nameTextView = productView.findViewById<TextView>(R.id.sale_product_name)
                val priceTextView = productView.findViewById<TextView>(R.id.sale_product_price)
                // Two decimals are forced and the integer part is optional, so 12.5 shows as
                // $12.50 and 0.5 as $.50.
                val format = DecimalFormat("#.00")
                // A missing or non-numeric price shows as empty.
                priceTextView.text = product.price?.toDoubleOrNull()?.let { "$" + format.format(it) } ?: ""
                val retailPriceTextView = productView.findViewById<TextView>(R.id.sale_product_retail_price)
                retailPriceTextView.text = product.retail_price?.toDoubleOrNull()?.let { "$" + format.format(it) } ?: ""
                (retailPriceTextView.text as Spannable).setSpan(StrikethroughSpan(),
                        0,
                        retailPriceTextView.text.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                // Compares the raw price strings, not the parsed numbers.
                // A recycled row shows the retail price again for a discounted product.
                retailPriceTextView.visibility = if (product.price == product.retail_price) View.INVISIBLE else View.VISIBLE
                nameTextView.text = product.name

                val imageView = productView.findViewById<ImageView>(R.id.sale_image_view)
                imageView.setImageBitmap(null)
                imageView.tag = product.default_photo
                imageView.layoutParams = FrameLayout.LayoutParams(imageWidth, imageWidth)
                Glide.with(productView)
                        .load(product.default_photo)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView)

                productView.findViewById<LinearLayout>(R.id.sold_out_layout).visibility = if (product.sold_out) View.VISIBLE else View.GONE

                val quantityView = productView.findViewById<TextView>(R.id.sale_quantity_textview)
                // Quantity is hidden when sold out, or when limited_quantity is a Boolean and the
                // product is not in carts. Otherwise a product in carts shows Reserved, and any
                // other shows limited_quantity with no decimals, so 3.0 reads "Fewer than 3 left".
                if ((product.limited_quantity is Boolean && !product.product_in_carts) || product.sold_out) {
                    quantityView.visibility = View.GONE
                } else {
                    val limitedQuantity = if (product.product_in_carts) {
                        "Reserved"
                    } else {
                        "Fewer than ${String.format("%.0f", product.limited_quantity)} left"
                    }
                    quantityView.text = limitedQuantity
                    quantityView.visibility = View.VISIBLE
                }

                productView.findViewById<View>(R.id.holiday_shipping_icon).visibility =
                        if (product.holiday_shipping) View.VISIBLE else View.GONE

                // Same toggle as for brands, keyed on the product.
                productView.setOnClickListener {
                    if (isEditing) {
                        val isSelecting = !selectedItems.contains(product)
                        if (!isSelecting) {
                            selectedItems.remove(product)
                        } else {
                            selectedItems.add(product)
                        }
                        setSelectedOverlay(isSelecting, productView)

                        selectableListViewListener?.selectedItemsUpdated()
                    } else {
                        selectableListViewListener?.itemChosen(product)
                    }
                }
                setSelectedOverlay(isEditing && selectedItems.contains(product), productView)
            }
        }

        /**
         * Serves both product and brand views despite the parameter name; a selected item shows
         * delete_selected_overlay and fades content_frame to 10% opacity.
         */
        private fun setSelectedOverlay(selected: Boolean, productView: View) {
            val imageOverlay = productView.findViewById<View>(R.id.delete_selected_overlay)
            val imageView = productView.findViewById<View>(R.id.content_frame)

            if (selected) {
                imageOverlay.visibility = View.VISIBLE
                imageView.alpha = 0.1F
            } else {
                imageOverlay.visibility = View.INVISIBLE
                imageView.alpha = 1.0F
            }
        }

        /**
         * Uses the screen's display metrics, so the same dp value gives more pixels on denser
         * screens.
         */
        private fun dpToPx(dp: Float): Float {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this@FavoritesListView.context.resources.displayMetrics)
        }
    }
}
