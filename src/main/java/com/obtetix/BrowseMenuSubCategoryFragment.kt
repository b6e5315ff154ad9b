/*
 * Shows one browse category's name and header image above a list of its subcategories, and opens a
 * store screen when a subcategory row is tapped. onCreateView reads the category from the
 * arguments before it calls setupViews, and onMenuOptionClick reads the same field later. The
 * adapter calls onMenuOptionClick with a row position that indexes category.subcategories. With no
 * category in the arguments, the header and list stay unfilled and taps do nothing.
 */
package com.obtetix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obtetix.model.BrowseCategoryMenu
import com.obtetix.model.BrowseMenuSubcategory
import com.obtetix.util.CustomFontTextView

class BrowseMenuSubCategoryFragment : BaseFragment(), BrowseMenuOptionsListener {
    var category: BrowseCategoryMenu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.browse_subcategory, container, false)
        // The category must be read here, before setupViews, because setupViews returns early when
        // it is null.
        category = arguments?.getParcelable("category")

        setupViews(view)
        return view
    }

    private fun setupViews(view: View) {
        if (category == null) return

        // A local non-null copy, so the rest of the method does not need further null checks.
        val category = category!!

        val headerImageView = view.findViewById<ImageView>(R.id.browse_subcategory_headerView)
        val textView = view.findViewById<CustomFontTextView>(R.id.browse_category_header_textView)
        textView.text = category.name
        // The 0.05f thumbnail shows a copy at 5% of full size while the full header image loads.
        Glide.with(view).load(category.headerImageURL).thumbnail(0.05f).into(headerImageView)

        val recyclerView = view.findViewById<RecyclerView>(R.id.browse_subcategory_recyclerView)

        val adapter = BrowseMenuSubCategoryAdapter(category.subcategories)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false

        // The listener is set after the adapter is attached; rows tapped before this line would
        // report to no one.
        adapter.menuOptionsListener = this
    }

    override fun onMenuOptionClick(position: Int) {
        if (category == null) return
        val storeFragment = StoreFragment()

        val bundle = Bundle().apply {
            // Strips one leading slash, so "/shoes/boots" becomes "shoes/boots"; a path without
            // one is passed unchanged.
            putString(StoreFragment.STORE_PATH_EXTRA_KEY, category!!.subcategories[position].path.removePrefix("/"))
        }

        storeFragment.arguments = bundle

        (activity as? MainNavActivity)?.pushFragment(storeFragment)

    }
}
