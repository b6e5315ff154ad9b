/*
 * Shows a two-level drill-down list built from the parceled "menus" argument. show swaps the
 * list's adapter and records which list is on screen and whether it is the second level; the click
 * handler reads that state to decide what a tap means. At the top level, a tap reports the
 * category's title, then either opens its options or, for a menu with none, reports that menu as
 * the chosen option. At the second level, a tap reports the option.
 */
package com.obtetix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

/**
 * Lists the "menus" argument as categories. Picking a category tells the listener (the parent
 * fragment, as with SheetMenuFragment) and lists its options; picking an option tells the listener.
 */
class TomoMenuFragment : BaseFragment() {
    /**
     * Looked up on each use, so it is null when the parent fragment does not implement
     * TomoMenuListener, and taps then report nothing.
     */
    private val listener get() = parentFragment as? TomoMenuListener
    private var shown: List<TomoMenu> = emptyList()
    private var inCategory = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.drill_down_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument shows an empty list.
        show(arguments?.getParcelableArrayList<TomoMenu>("menus") ?: arrayListOf(), false)
        view.findViewById<ListView>(R.id.menu_list_view).setOnItemClickListener { _, _, position, _ ->
            val picked = shown[position]
            if (!inCategory) {
                listener?.onSheetMenuCategorySelected(picked.title)
                if (picked.options.isNotEmpty()) show(picked.options, true) else listener?.onSheetMenuOptionSelected(picked)
            } else {
                listener?.onSheetMenuOptionSelected(picked)
            }
        }
    }

    private fun show(menus: List<TomoMenu>, category: Boolean) {
        shown = menus
        inCategory = category
        // requireView means show may run only while the view exists, which onViewCreated and later
        // taps satisfy.
        requireView().findViewById<ListView>(R.id.menu_list_view).adapter =
            object : ArrayAdapter<TomoMenu>(requireContext(), 0, menus) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Reuses a recycled row when one is offered; the row's button is always
                    // hidden, so only the title shows.
                    val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.menu_item, parent, false)
                    row.findViewById<TextView>(R.id.menu_item_text_view).text = getItem(position)?.title
                    row.findViewById<Button>(R.id.menu_item_button).visibility = View.GONE
                    return row
                }
            }
    }

}
