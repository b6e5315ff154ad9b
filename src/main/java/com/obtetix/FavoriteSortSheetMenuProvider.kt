package com.obtetix

import java.util.Locale

class FavoriteSortSheetMenuProvider {

    companion object{
        val simpleOptions = listOf("Recently Added", "Ending Soon", "Recently Started", "Highest Price", "Lowest Price")

        val menu = TomoMenu("Sort by", "", simpleOptions)

        fun valueForOption(option: String?): String {
            // The label is lowercased in the device locale, so "Ending Soon" becomes "ending
            // soon". No choice yet means the first sort, "recently added".
            return (option ?: simpleOptions.first()).lowercase(Locale.getDefault())
        }
    }
}
