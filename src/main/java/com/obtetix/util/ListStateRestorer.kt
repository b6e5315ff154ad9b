/*
 * Records a ListView's first visible position and its pixel offset so both can be restored later.
 * A null list saves 0 and 0.
 */
package com.obtetix.util

import android.widget.ListView

class ListStateRestorer() {
    var scrollItem = 0
    var scrollTop = 0

    fun saveState(listView: ListView?) {
        this.scrollItem = listView?.firstVisiblePosition ?: 0

        val firstVisibleChild = listView?.getChildAt(0)
        // Top padding is subtracted because setSelectionFromTop measures from the list's padded
        // top.
        this.scrollTop = (firstVisibleChild?.top ?: 0) - (listView?.paddingTop ?: 0)
    }

    fun loadState(listView: ListView?) {
        listView?.apply {
            // Posting runs the restore later on the UI thread, after the list has had a chance to
            // lay out.
            this.post {
                listView.setSelectionFromTop(scrollItem, scrollTop)
            }
        }
    }
}
