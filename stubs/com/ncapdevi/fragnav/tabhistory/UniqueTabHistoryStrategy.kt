// Stand-in for the FragNav library's tab history (see com.ncapdevi.fragnav.FragNavController): each
// tab appears once in the history, most recent last; popping a tab goes back to the one before.
package com.ncapdevi.fragnav.tabhistory

import com.ncapdevi.fragnav.FragNavSwitchController

interface FragNavTabHistoryStrategy {
    fun onTabSwitched(index: Int)
    fun popTab(): Boolean
}

class UniqueTabHistoryStrategy(private val switchController: FragNavSwitchController) : FragNavTabHistoryStrategy {
    private val history = ArrayList<Int>()

    override fun onTabSwitched(index: Int) {
        history.remove(index)
        history.add(index)
    }

    override fun popTab(): Boolean {
        if (history.size < 2) return false
        history.removeAt(history.size - 1)
        switchController.switchTab(history.last(), null)
        return true
    }
}
