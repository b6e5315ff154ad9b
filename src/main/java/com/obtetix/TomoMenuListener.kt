/*
 * Category picks arrive as the title only, while option picks carry the whole TomoMenu.
 */
package com.obtetix

/**
 * Told what is picked in a menu of TomoMenus: a category (a menu that holds options), an option,
 * or nothing.
 */
interface TomoMenuListener {
    fun onSheetMenuOptionSelected(item: TomoMenu)

    fun onSheetMenuCategorySelected(category: String)

    fun onSheetMenuCanceled()
}
