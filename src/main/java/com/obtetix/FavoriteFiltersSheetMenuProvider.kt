/*
 * Builds the favorites filter menu and maps a label to its value by position: Items gives
 * products, while an unknown or null label gives all.
 */
package com.obtetix

class FavoriteFiltersSheetMenuProvider {

    companion object{
        val simpleOptions = listOf("All", "Items", "Brands")
        private val optionsValues = listOf("all", "products", "brands")

        val menu = TomoMenu("Filter", "", simpleOptions)

        fun valueForOption(option: String?): String {
            return optionsValues.getOrNull(simpleOptions.indexOf(option)) ?: optionsValues.first()
        }
    }
}
