/*
 * Supplies the empty-results row for HeaderListAdapter, reusing a recycled view or else inflating
 * one with a non-null inflater.
 */
package com.obtetix

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class EmptyResultsItem : HeaderListAdapter.TertiaryListItem() {
    override fun getView(inflater: LayoutInflater?, convertView: View?, parent: ViewGroup?): View {
        return if (convertView != null) convertView else inflater!!.inflate(R.layout.empty_results_item, parent, false)
    }
}
