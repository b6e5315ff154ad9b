/*
 * Lists the browse categories passed in the fragment arguments under "categories" and decides
 * where a tapped row leads. A category with no subcategories opens a StoreFragment pointed at the
 * category's path. A category with subcategories opens BrowseMenuSubCategoryFragment, with the
 * category itself as its argument. Both are pushed through the hosting MainNavActivity. Creating
 * the view also shows the action bar and sets the status bar to light grey.
 */
package com.obtetix

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtetix.model.BrowseCategoryMenu
import com.obtetix.model.BrowseMenuSubcategory
import com.obtetix.util.TomoExceptionLogger

class BrowseMenuCategoryFragment : BaseFragment(), BrowseMenuOptionsListener {

    /**
     * Kept as a field so click handling can look up the tapped category by position; it stays null
     * when the arguments carry no list.
     */
    private var categories: ArrayList<BrowseCategoryMenu>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.browse_category, container, false)

        val recyclerView = view.findViewById<View>(R.id.browse_menu_recycler_view) as RecyclerView

        categories = arguments?.getParcelableArrayList<BrowseCategoryMenu>("categories")
        // Without the list no adapter is attached, so the recycler shows nothing and no clicks
        // arrive.
        if (categories != null) {
            val browseMenuAdapter = BrowseMenuCategoryAdapter(categories!!)
            val layoutManager = LinearLayoutManager(context)
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = browseMenuAdapter
            browseMenuAdapter.menuOptionsListener = this
        }
        forceShowActionBar()
        return view
    }

    override fun onMenuOptionClick(position: Int) {
        categories?.apply {
            if (shouldRouteToStore(get(position).subcategories)) {
                val storeFragment = StoreFragment()
                val bundle = Bundle().apply {
                    // The leading slash is dropped, so a path such as "/toys" is passed on as
                    // "toys".
                    putString(StoreFragment.STORE_PATH_EXTRA_KEY, get(position).path.removePrefix("/"))
                }
                storeFragment.arguments = bundle
                // When the fragment has no activity, the nullable cast yields null and nothing is
                // pushed.
                val activity = activity as MainNavActivity?
                activity?.pushFragment(storeFragment)
            } else {
                val bundle = Bundle()
                bundle?.putParcelable("category", get(position))
                val browseMenusUpCategoryFragment = BrowseMenuSubCategoryFragment()
                browseMenusUpCategoryFragment.arguments = bundle
                val activity = activity as MainNavActivity?
                activity?.pushFragment(browseMenusUpCategoryFragment)
            }
        }
    }

    private fun shouldRouteToStore(subCategories: List<BrowseMenuSubcategory>): Boolean {
        // An empty subcategory list is the only condition that routes a category to a store.
        return subCategories.isEmpty()
    }

    private fun forceShowActionBar() {
        try {
            val activity = activity as AppCompatActivity
            val actionBar = activity.supportActionBar
            actionBar?.show()
            val window = requireActivity().window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.LTGRAY
        } catch (exception: Exception) {
            TomoExceptionLogger.logException(exception)
        }
    }
}
