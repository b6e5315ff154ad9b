/*
 * Lists the themes passed under the "themes" argument and, when one is tapped, pushes a store
 * screen built from that theme's store URL. onCreateView stores the list in the field that
 * onMenuOptionClick later indexes by the adapter's reported position. If the arguments hold no
 * list, the recycler gets no adapter and no taps arrive.
 */
package com.obtetix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtetix.model.BrowseThemesMenu

class BrowseMenuThemeFragment : BaseFragment(), BrowseMenuOptionsListener {

    private var themes: ArrayList<BrowseThemesMenu>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.browse_category, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.browse_menu_recycler_view)
        themes = arguments?.getParcelableArrayList("themes")
        themes?.let {
            val adapter = BrowseMenuThemeAdapter(it)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter

            adapter.menuOptionsListener = this
        }

        return view
    }

    override fun onMenuOptionClick(position: Int) {

        themes?.let {
            val storeFragment = StoreFragment()
            val bundle = Bundle().apply {
                // Only the first "http:" is replaced, wherever it occurs, and ".json" is always
                // appended. A URL that already starts with "https:" keeps its scheme and only
                // gains the suffix.
                putString(StoreFragment.STORE_URL_EXTRA_KEY, it[position].storeURL.replaceFirst("http:", "https:") +  ".json")
            }
            storeFragment.arguments = bundle

            (activity as? MainNavActivity)?.pushFragment(storeFragment)
        }
    }
}
