/*
 * Binds a fixed list of browse categories to RecyclerView rows, each showing the category name and
 * a photo loaded with Glide. A click on a row sends that row's adapter position to the listener in
 * menuOptionsListener, which must map it back to a category itself.
 */
package com.obtetix

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obtetix.model.BrowseCategoryMenu
import com.obtetix.util.CustomFontTextView

class BrowseMenuCategoryAdapter(val categories: List<BrowseCategoryMenu>)
                                                    : RecyclerView.Adapter<BrowseMenuCategoryAdapter.ViewHolder>() {
    /**
     * Optional; while it is null, row clicks do nothing.
     */
    var menuOptionsListener: BrowseMenuOptionsListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // create a new view
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself.
        val inflatedView = inflater.inflate(R.layout.browse_categories_row, parent, false)
        return ViewHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindCategory(categories[position])
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        private val categoryTextView: CustomFontTextView
        private val categoryImageView: ImageView

        init {
            categoryTextView = view.findViewById<View>(R.id.textView_category_name) as CustomFontTextView
            categoryImageView = view.findViewById<View>(R.id.imageView_category_image) as ImageView
        }

        fun bindCategory(category: BrowseCategoryMenu) {
            categoryTextView.text = category.name
            Glide.with(view).load(category.photoURL).into(categoryImageView)
            // The listener is set again on each bind, and adapterPosition is read at click time
            // rather than bind time, so a recycled row reports where it currently sits.
            view.setOnClickListener {
                if (menuOptionsListener != null) {
                    menuOptionsListener!!.onMenuOptionClick(adapterPosition)
                }
            }

        }
    }
}
