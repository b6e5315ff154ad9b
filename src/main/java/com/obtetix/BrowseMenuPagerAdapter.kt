/*
 * Supplies the two browse tabs. Position 0 gets a category list fragment and any other position
 * gets a theme list fragment. Each is built fresh, with its part of the BrowseMenu placed in its
 * arguments.
 */
package com.obtetix

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.obtetix.model.BrowseMenu

class BrowseMenuPagerAdapter(fm: FragmentManager, private val browseMenu: BrowseMenu) : FragmentPagerAdapter(fm) {
    private val tabTitles = arrayOf("Categories", "Themes")

    override fun getCount(): Int {
        return tabTitles.size
    }

    override fun getItem(i: Int): Fragment {
        return if (i == 0) {
            val bundle = Bundle()
            // This key must match the "categories" key read in
            // BrowseMenuCategoryFragment.onCreateView.
            bundle.putParcelableArrayList("categories", browseMenu.categoriesMenu)
            val browseMenuCategoryFragment = BrowseMenuCategoryFragment()
            browseMenuCategoryFragment.arguments = bundle
            browseMenuCategoryFragment
        } else {
            val bundle = Bundle()
            bundle.putParcelableArrayList("themes", browseMenu.themesMenu)
            val browseMenuThemeFragment = BrowseMenuThemeFragment()
            browseMenuThemeFragment.arguments = bundle
            browseMenuThemeFragment
        }
    }

    /**
     * Titles come from tabTitles, whose order matches the positions used in getItem.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position]
    }
}
