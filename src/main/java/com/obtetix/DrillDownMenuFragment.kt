/*
 * Shows one level of a nested TomoMenu as a tappable list and drills down on each tap. The menu
 * arrives as a Parcelable under MENU_EXTRA in the fragment arguments. setupMenu reads it on every
 * resume, and inflateMenu binds it to the list view through the private adapter. Tapping an option
 * that has sub-options pushes a new instance of this fragment carrying that option. Tapping a leaf
 * pushes SendSupportQuestionFragment with the option's label as its title, both through
 * MainNavActivity.pushFragment.
 */
package com.obtetix

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.obtetix.util.TomoExceptionLogger

open class DrillDownMenuFragment : BaseFragment() {

    protected var topMenu: TomoMenu? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.drill_down_menu, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from a pushed child re-reads the arguments and
        // rebuilds the adapter.
        setupMenu()
    }

    /**
     * Subclasses may override this to get topMenu another way, but nothing is shown until they set
     * it and call inflateMenu.
     */
    protected open fun setupMenu() {
        topMenu = arguments?.getParcelable(MENU_EXTRA)
        inflateMenu()
    }

    protected fun setupMenusFailed() {
        TomoExceptionLogger.logException(Exception("Order Issues Menu fetch failed"))
        Toast.makeText(
            context,
            "Could not load support menus, please try again",
            Toast.LENGTH_LONG
        ).show()
    }

    protected fun inflateMenu() {
        // Nothing is bound while detached or before a menu is set; requireView throws if the view
        // is gone.
        if (activity != null && topMenu != null) {
            requireView().findViewById<ListView>(R.id.menu_list_view).adapter =
                DrillDownMenuAdapter(activity!!, topMenu!!)

            // The position indexes topMenu.options, the same list the adapter shows, so tapping
            // row 2 opens options[2].
            requireView().findViewById<ListView>(R.id.menu_list_view).setOnItemClickListener { _, _, position, _ ->
                topMenu?.options?.get(position)?.run { menuItemSelected(this) }
            }
        }
    }

    private fun menuItemSelected(menu: TomoMenu) {
        // For example, an option with 3 sub-options opens another menu level, while one with 0 is
        // a leaf and opens the question form.
        if (menu.options.size > 0) {
            goToMenu(menu)
        } else {
            goToTextEntry(menu)
        }
    }

    private fun goToMenu(menu: TomoMenu) {
        val bundle = Bundle()
        bundle.putParcelable(MENU_EXTRA, menu)

        val orderMenuFragment = DrillDownMenuFragment()
        orderMenuFragment.arguments = bundle

        (activity as MainNavActivity?)?.pushFragment(orderMenuFragment)
    }

    private fun goToTextEntry(menu: TomoMenu) {
        val sendSupportQuestionFragment = SendSupportQuestionFragment()
        val bundle = Bundle()
        bundle.putString("title", menu.label)
        sendSupportQuestionFragment.arguments = bundle

        (activity as MainNavActivity?)?.pushFragment(sendSupportQuestionFragment)
    }

    companion object {
        const val MENU_EXTRA = "MENU_EXTRA"
    }

    /**
     * Resource id 0 goes to ArrayAdapter because getView inflates menu_item itself and never uses
     * the default row.
     */
    private class DrillDownMenuAdapter(private val menuContext: Context, private val menu: TomoMenu) :
        ArrayAdapter<TomoMenu>(menuContext, 0, menu.options) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val topMenu = getItem(position)

            // A recycled row is reused as is and only its text is rewritten below.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.menu_item, parent, false)

            view.findViewById<TextView>(R.id.menu_item_text_view)?.text = topMenu?.title
            // Each row hides the layout's button and shows only the option title.
            view.findViewById<Button>(R.id.menu_item_button)?.visibility = View.GONE

            return view
        }
    }
}
