/*
 * Callbacks for a SelectableListView's list changes, editing mode and selection.
 */
package com.obtetix

interface SelectableListViewListener<T> {
    fun itemChosen(item: T)
    fun listUpdated()
    fun startedEditing()
    fun endedEditing()
    fun selectedItemsUpdated()
}
