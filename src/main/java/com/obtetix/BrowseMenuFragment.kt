/*
 * Shows the browse menu as two swipeable tabs over a ViewPager. The menu is fetched from
 * TomoService the first time the view is created and kept in browseMenu, so later view creations
 * reuse it without fetching again. setupAdapter then builds the pager adapter, links the TabLayout
 * to the pager and switches each tab label to a bundled font.
 */
package com.obtetix

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obtetix.model.BrowseMenu
import com.obtetix.util.Responder
import com.obtetix.util.TomoService

class BrowseMenuFragment : BaseFragment() {
    private lateinit var viewPager: ViewPager
    private lateinit var browseMenuPagerAdapter: BrowseMenuPagerAdapter
    /**
     * Null until the fetch succeeds; once it is set, onCreateView skips the network call.
     */
    internal var browseMenu: BrowseMenu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.browse_menu, container, false)

        if (browseMenu != null)
            setupAdapter(view)
        else
            fetchBrowseMenu(view)

        return view
    }

    private fun fetchBrowseMenu(view: View) {
        // The success callback captures the view passed in, so the result is bound to the view
        // that made the request.
        TomoService.instance.fetchBrowseMenu(object : Responder<BrowseMenu>(activity) {
            override fun success(fetchedBrowse: BrowseMenu) {
                browseMenu = fetchedBrowse
                setupAdapter(view)
            }
        })
    }

    internal fun setupAdapter(view: View) {
        // The response can arrive after the fragment has left its activity, and
        // childFragmentManager throws in that state.
        if(activity != null && isAdded) {
            browseMenu?.let {
                browseMenuPagerAdapter = BrowseMenuPagerAdapter(childFragmentManager, it)
                viewPager = view.findViewById<View>(R.id.browse_pager) as ViewPager
                viewPager.adapter = browseMenuPagerAdapter
                val tabLayout = view.findViewById<View>(R.id.tab_layout) as TabLayout
                tabLayout.setupWithViewPager(viewPager)
                changeTabsFont(tabLayout)
            }
        }
    }

    private fun changeTabsFont(tabLayout: TabLayout) {

        // Relies on the TabLayout's own child structure: its first child holds one ViewGroup per
        // tab, and any TextView inside a tab gets the font.
        val vg = tabLayout.getChildAt(0) as ViewGroup
        val tabsCount = vg.childCount
        for (j in 0 until tabsCount) {
            val vgTab = vg.getChildAt(j) as ViewGroup
            val tabChildCount = vgTab.childCount
            for (i in 0 until tabChildCount) {
                val tabViewChild = vgTab.getChildAt(i)
                if (tabViewChild is TextView) {
                    val typeface = Typeface.createFromAsset(activity!!.assets, "fonts/Montserrat-SemiBold.ttf")
                    tabViewChild.typeface = typeface
                }
            }
        }
    }

}
