/*
 * Shows a bottom sheet that offers to favorite a product and, when the product has a brand, its
 * brand. The product comes as a Parcelable under PRODUCT_KEY. onCreateView binds the parent
 * fragment as listener, then builds the options into the layout's linear layout. Tapping an option
 * reports to the listener and flips that option's own heart icon at once. Cancelling the sheet
 * reports onSheetMenuCanceled.
 */
package com.obtetix

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.obtetix.model.Product

class FavoriteSheetMenuFragment : BottomSheetDialogFragment() {

    var listener: FavoriteMenuListener? = null

    /**
     * Throws a ClassCastException naming the fragment when the parent does not implement
     * FavoriteMenuListener, so hosting this sheet under any other parent fails during view
     * creation.
     */
    fun onAttachToParentFragment(fragment: Fragment?) {
        try {
            listener = fragment as FavoriteMenuListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$fragment must implement FavoriteMenuListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val inflatedView = inflater.inflate(R.layout.empty_bottom_sheet, container, false)

        onAttachToParentFragment(parentFragment)

        // A missing argument, or one that is not a Product, leaves the sheet empty instead of
        // failing.
        val product = (arguments?.getParcelable(PRODUCT_KEY) as? Product)

        if (product != null) updateProduct(inflatedView, product)

        return inflatedView
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onSheetMenuCanceled()
    }

    fun updateProduct(view: View, product: Product) {
        val linearLayoutView = view.findViewById<LinearLayout>(R.id.bottom_sheet_linear_layout)
        if (linearLayoutView != null) {
            // Old children are cleared first, so calling this again with another product replaces
            // the options instead of adding more.
            linearLayoutView.removeAllViews()
            inflateOptions(product, linearLayoutView)
        }
    }

    private fun inflateOptions(product: Product, parent: ViewGroup) {
        val productOption =
            layoutInflater.inflate(R.layout.favorite_sheet_menu_option, parent, false)

        productOption.findViewById<TextView>(R.id.title_text_view).text = "Favorite this product"
        productOption.findViewById<TextView>(R.id.subtitle_text_view).visibility = View.GONE

        productOption.findViewById<Button>(R.id.sheet_menu_option_button)?.setOnClickListener {
            listener?.onFavoriteProductSelected(product)
            // The icon flips locally right after the callback, without waiting for the listener to
            // confirm the change.
            productOption.findViewById<FavoriteButton>(R.id.favorite_icon_image_view)?.toggleFavorited()
        }

        // The starting icon state comes from the product, so it matches the stored favorite before
        // any tap.
        productOption.findViewById<FavoriteButton>(R.id.favorite_icon_image_view)
            ?.setFavorited(product.isFavorited())

        parent.addView(productOption)

        // A product with no brand gets only the product option, so the sheet shows one row instead
        // of two.
        if (product.brand != null) {
            val brandOption = layoutInflater.inflate(R.layout.favorite_sheet_menu_option, parent, false)

            brandOption.findViewById<TextView>(R.id.title_text_view).text = "Favorite this brand"
            brandOption.findViewById<TextView>(R.id.subtitle_text_view).text = product.brand?.name
            brandOption.findViewById<TextView>(R.id.subtitle_text_view).visibility = View.VISIBLE

            brandOption.findViewById<Button>(R.id.sheet_menu_option_button)?.setOnClickListener {
                listener?.onFavoriteBrandSelected(product)
                brandOption.findViewById<FavoriteButton>(R.id.favorite_icon_image_view)?.toggleFavorited()
            }

            brandOption.findViewById<FavoriteButton>(R.id.favorite_icon_image_view)
                ?.setFavorited(product.isBrandFavorited())

            parent.addView(brandOption)
        }
    }

    companion object {

        const val PRODUCT_KEY = "PRODUCT_KEY"

    }
}
