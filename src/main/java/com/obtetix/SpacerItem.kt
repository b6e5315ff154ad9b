/*
 * Supplies a list item that inflates the account spacer layout, reusing a recycled view only when
 * it carries the "SPACER" tag.
 */
package com.obtetix

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

internal class SpacerItem : HeaderListAdapter.ListItem() {

    override fun getView(inflater: LayoutInflater, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null || view.getTag() !== "SPACER") {
            view = inflater.inflate(R.layout.account_spacer, parent, false)
            view.setTag("SPACER")
        }
        return view!!
    }
}
