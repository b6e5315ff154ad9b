/*
 * Binds a list of browse subcategories to text-only RecyclerView rows. Like the category adapter,
 * it reports a tapped row's adapter position to menuOptionsListener, and nothing is reported while
 * that listener is null.
 */
package com.obtetix

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obtetix.model.BrowseMenuSubcategory
import com.obtetix.util.CustomFontTextView

class BrowseMenuSubCategoryAdapter(val subCategories: List<BrowseMenuSubcategory>) : RecyclerView.Adapter<BrowseMenuSubCategoryAdapter.ViewHolder>() {
    var menuOptionsListener: BrowseMenuOptionsListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // create a new view
        val inflater = LayoutInflater.from(parent.context)
        val inflatedView = inflater.inflate(R.layout.browse_subcategory_row, parent, false)
        return ViewHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return subCategories.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindSubCategory(subCategories[position])
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Looked up once per holder, so rebinding a recycled row only changes its text and click
         * listener.
         */
        private val subCategoryTextView: CustomFontTextView = view.findViewById<View>(R.id.textView_subCategory_name) as CustomFontTextView

        fun bindSubCategory(subCategory: BrowseMenuSubcategory) {
            subCategoryTextView.text = subCategory.name
            // adapterPosition is read when the click happens and can be RecyclerView.NO_POSITION
            // if the row is being removed.
            view.setOnClickListener {
                if (menuOptionsListener != null) {
                    menuOptionsListener!!.onMenuOptionClick(adapterPosition)
                }
            }
        }
    }
}
