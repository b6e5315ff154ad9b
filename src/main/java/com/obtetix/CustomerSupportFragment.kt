/*
 * Builds the customer support screen as one sectioned list from two menus, "All Topics" and
 * "Contact Us". Each menu is flattened into a header row followed by one row per option. Each
 * option builder registers its tap action in menuActions, keyed by the option's TomoMenu, as a
 * side effect. itemsForMenu looks those actions up, so the builders must run before it does;
 * allTopicsMenu and contactUsMenu call them first. The list is rebuilt on every resume, and the
 * action bar is shown on resume and on activation.
 */
package com.obtetix

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obtetix.account.AccountOrderHistoryFragment
import com.obtetix.util.TomoExceptionLogger

class CustomerSupportFragment : BaseFragment() {

    /**
     * Filled only by the option builder methods and read by itemsForMenu, so lookups depend on
     * TomoMenu key equality.
     */
    private val menuActions: HashMap<TomoMenu, () -> Unit> = HashMap()

    /*
     * ********************************************************************
     * Support Lifecycle
     * ********************************************************************
    */

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.customer_support_menu, container, false)
    }

    override fun onResume() {
        super.onResume()
        // requireView works here because onCreateView has already returned the inflated layout.
        inflateMenu()

        // Passing false shows the action bar.
        forceHideActionBar(false)
    }

    override fun activateFragment() {
        super.activateFragment()

        forceHideActionBar(false)
    }

    /*
     * ********************************************************************
     * Support Menu
     * ********************************************************************
    */

    private fun inflateMenu() {
        val listItems = ArrayList<HeaderListAdapter.Item>()
        // Row order: "All Topics" header and its three options, then "Contact Us" header and its
        // two options, seven rows in all.
        listItems.addAll(itemsForMenu(allTopicsMenu()))
        listItems.addAll(itemsForMenu(contactUsMenu()))

        val listView = requireView().findViewById<ListView>(R.id.support_list_view)
        // A resource id of 0 is passed because each Item inflates its own layout in getView.
        listView.adapter = HeaderListAdapter(activity, 0, listItems)
    }

    private fun itemsForMenu(menu: TomoMenu): List<HeaderListAdapter.Item> {
        val list = ArrayList<HeaderListAdapter.Item>()

        // The menu's label becomes the header subtitle, for example the hours text given to
        // "Contact Us".
        list.add(SectionHeaderItem(menu.title, menu.label))
        for(item in menu.options) {
            // An option with no registered action gets null here, and its row then does nothing
            // when tapped.
            list.add(MenuItem(item.title, menuActions[item]))
        }

        return list
    }

    private fun allTopicsMenu(): TomoMenu {
        val menu = TomoMenu("All Topics")
        menu.addOption(askAboutOrderMenuItem())
        menu.addOption(askGeneralQuestionMenuItem())
        menu.addOption(frequentlyAskedQuestionsMenuItem())
        return menu
    }

    private fun contactUsMenu(): TomoMenu {
        val menu = TomoMenu("Contact Us", "Monday - Friday 7am - 6pm PST")
        menu.addOption(emailUsMenuItem())
        menu.addOption(textUsMenuItem())
        return menu
    }

    private fun askAboutOrderMenuItem(): TomoMenu {
        val menu = TomoMenu("Ask about an order")
        menuActions[menu] = {
            (activity as? MainNavActivity)?.pushFragment(AccountOrderHistoryFragment())
        }
        return menu
    }

    private fun askGeneralQuestionMenuItem(): TomoMenu {
        val menu = TomoMenu("Ask a general question")
        menuActions[menu] = {
            (activity as? MainNavActivity)?.pushFragment(GeneralQuestionsFragment())
        }
        return menu
    }

    private fun frequentlyAskedQuestionsMenuItem(): TomoMenu {
        val menu = TomoMenu("Frequently asked questions")
        // The help center is opened only while the fragment has an activity, and null is passed as
        // the second argument.
        menuActions[menu] = {
            activity?.let { act -> ZendeskAdapter.showHelpCenter(act, null) }
        }
        return menu
    }

    private fun emailUsMenuItem(): TomoMenu {
        val menu = TomoMenu("E-mail us")
        menuActions[menu] = {
            (activity as? MainNavActivity)?.pushFragment(SendSupportQuestionFragment())
        }
        return menu
    }

    private fun textUsMenuItem(): TomoMenu {
        val menu = TomoMenu("Text us")
        // "Text us" pushes the same question form as "E-mail us".
        menuActions[menu] = {
            (activity as? MainNavActivity)?.pushFragment(SendSupportQuestionFragment())
        }
        return menu
    }

    /**
     * true hides the action bar and false shows it; either way, the window then draws system bar
     * backgrounds and the status bar turns white. A failed cast, when the activity is not an
     * AppCompatActivity, or a detached fragment makes requireActivity throw. Either failure is
     * logged, not thrown, and skips the remaining steps.
     */
    fun forceHideActionBar(force: Boolean) {
        try {
            (activity as AppCompatActivity).supportActionBar?.let {
                if (force) it.hide() else it.show()
            }

            requireActivity().window.also { window ->
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.WHITE
            }

        } catch (e: Exception) {
            TomoExceptionLogger.logException(e)
        }
    }

    /*
     * ********************************************************************
     * List Row Items
     * ********************************************************************
    */

    class SectionHeaderItem(val title: String?, val subtitle: String?) : HeaderListAdapter.Item {

        override fun getViewType(): Int {
            // The enum ordinal tells the adapter which of the two row kinds this is.
            return HeaderListAdapter.RowType.HEADER_ITEM.ordinal
        }

        /**
         * A new row is inflated on every call and convertView is ignored, so no recycled row is
         * reused.
         */
        override fun getView(
                inflater: LayoutInflater?,
                convertView: View?,
                parent: ViewGroup?
        ): View {
            // reset view
            val view = inflater!!.inflate(R.layout.section_header_item, parent, false)

            // build view
            val titleTextView: TextView =
                    view.findViewById(R.id.section_header_item_title_text_view)
            val subtitleTextView: TextView =
                    view.findViewById(R.id.section_header_item_subtitle_text_view)
            titleTextView.text = title ?: ""
            // A null title or subtitle is shown as empty text.
            subtitleTextView.text = subtitle ?: ""

            return view
        }
    }

    class MenuItem(val title: String?, val action: (() -> Unit)?) : HeaderListAdapter.Item {

        override fun getViewType(): Int {
            return HeaderListAdapter.RowType.LIST_ITEM.ordinal
        }

        /**
         * Like the header, this row is inflated fresh each time and convertView is not reused.
         */
        override fun getView(
                inflater: LayoutInflater?,
                convertView: View?,
                parent: ViewGroup?
        ): View {
            // reset view
            val view = inflater!!.inflate(R.layout.menu_item, parent, false)

            // build view
            view.findViewById<TextView>(R.id.menu_item_text_view).text = title

            // Only the button reacts to taps, not the rest of the row.
            val button: Button = view.findViewById(R.id.menu_item_button) as Button

            button.setOnClickListener {
                // With a null action, the tap does nothing.
                if (action != null) {
                    action.invoke()
                }
            }

            return view
        }
    }

}
