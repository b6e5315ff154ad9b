/*
 * Binds one menu option row: it reuses a recycled view where it can, bolds the label and shows the
 * notify icon when notify is true, and runs action on tap.
 */
package com.obtetix

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Row list item for a basic menu option.
 * Contains a label, click action, and whether the item
 * is shown bold with a notification indicator.
 */
class  MenuOptionItem constructor(
        private val option: String,
        private val notify: Boolean,
        private val action: () -> Unit): HeaderListAdapter.ListItem() {
    /**
     * Marks rows inflated here, so that getView can tell them apart from rows of other item types.
     */
    private val TAG = "menu_option_item"

    override fun getView(inflater: LayoutInflater, convertView: View?, parent: ViewGroup): View {
        val row: View
        // The identity check reuses convertView only when its tag is the same object stored here,
        // so views from other item types are inflated fresh.
        if (convertView == null || convertView.tag !== TAG) {
            row = inflater.inflate(R.layout.account_option, parent, false)
            row.tag = TAG
        } else {
            row = convertView
        }

        with (row.findViewById<TextView>(R.id.account_option_textview)) {
            text = option
            typeface = if (notify) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }

        val notificationIcon = row.findViewById<TextView>(R.id.account_option_notify)
        if (notify) { notificationIcon.visibility = View.VISIBLE }
        else { notificationIcon.visibility = View.GONE }

        // Set on every bind so that a recycled row runs this item's action, not the previous
        // one's.
        row.setOnClickListener { action() }

        return row
    }
}
