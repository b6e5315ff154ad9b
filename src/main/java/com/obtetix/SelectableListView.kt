/*
 * Shows a list of items of type T, turns them into HeaderListAdapter rows through the subclass's
 * makeItemRows, and tracks an editing mode with a list of selected items, reporting changes to an
 * optional listener. setItems stores a copy of the items, creates the adapter the first time a
 * non-empty list arrives, refills the shared itemRows list and notifies both the adapter and the
 * listener. A layout listener keeps imageWidth at half the view width less 24 pixels.
 */
package com.obtetix

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.widget.ListView

abstract class SelectableListView<T>(context: Context, attributeSet: AttributeSet) : ListView(context, attributeSet) {

    /**
     * Either value redraws the rows. Setting false also empties the selection and calls
     * selectedItemsUpdated and then endedEditing; setting true calls startedEditing. Assigning the
     * current value again still fires these callbacks.
     */
    var isEditing : Boolean = false
        set(value) {
            field = value
            invalidateViews()

            if (!field) {
                selectedItems.clear()
                selectableListViewListener?.selectedItemsUpdated()
                selectableListViewListener?.endedEditing()
            } else {
                selectableListViewListener?.startedEditing()
            }
        }

    /**
     * Half of the width after subtracting 24 pixels; for example, a width of 1080 gives (1080 -
     * 24) / 2 = 528.
     */
    protected var imageWidth = 0
    var selectableListViewListener: SelectableListViewListener<T>? = null

    protected var listAdapter : HeaderListAdapter? = null
    protected val itemRows = ArrayList<HeaderListAdapter.Item>()

    var items: List<T> = listOf()
        get() = ArrayList(field)
        private set
    var selectedItems: MutableList<T> = mutableListOf()
        private set

    init {
        selectedItems = ArrayList()

        if (itemRows.size > 0) {
            itemRows.clear()
        }
        addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Recomputes only when the half-width has changed, so a layout pass that keeps the
                // same width does no extra work.
                if ((this@SelectableListView.width - 24) / 2 != imageWidth) {
                    invalidateViews()
                    setupItemSize()
                }
            }
        })
        // During construction the width is usually still 0, so setupItemSize falls back to the
        // display width until the first layout.
        setupItemSize()
    }

    fun setItems(items : List<T>) {
        // The same items in the same order are no change. An empty list never takes this
        // shortcut, so clearItems always reaches listUpdated.
        if (items.isNotEmpty() && items == this.items) {
            return
        }
        this.items = items
        // If the first call passes an empty list, no adapter exists yet and the notify call below
        // is skipped by the safe call.
        if (this.items.isNotEmpty() && listAdapter == null) setupListAdapter()

        // The adapter holds this same itemRows list, so it is refilled in place and then
        // notified; an empty list empties it.
        itemRows.clear()
        itemRows.addAll(makeItemRows(this.items))
        listAdapter?.notifyDataSetChanged()
        selectableListViewListener?.listUpdated()
    }

    abstract fun loadMoreRows(items: MutableList<T>?)

    /** A page that loadMoreRows appends belongs to the items too. */
    protected fun appendItems(page: List<T>) {
        // The setter is private but usable here; only items changes, while itemRows and the
        // adapter are left as they are.
        items = items + page
    }
    protected abstract fun makeItemRows(items: List<T>): List<HeaderListAdapter.Item>

    //// PRIVATE
    private fun setupListAdapter() {
        listAdapter = HeaderListAdapter(context, 0, itemRows)
        adapter = listAdapter
    }

    private fun setupItemSize() {
        // A view that has not been laid out yet reports a width of 0, so the full display width of
        // the device is used instead.
        val screenWidth : Int = if (this.width == 0) {
            Resources.getSystem().displayMetrics.widthPixels
        } else {
            this.width
        }

        imageWidth = (screenWidth - 24) / 2
    }

    //// PUBLIC
    fun clearItems() {
        setItems(listOf())
    }

    /**
     * Unlike setting isEditing to false, this keeps editing mode on and sends no listener
     * callbacks.
     */
    fun clearSelectedItems() {
        invalidateViews()
        selectedItems.clear()
    }

}
