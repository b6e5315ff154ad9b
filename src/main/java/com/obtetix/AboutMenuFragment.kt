/*
 * Builds an About screen as a list of titled rows, each opening a page under TomoService's base
 * URL in a WebViewFragment, with spacer rows between groups. aboutMenu supplies (title, URL)
 * pairs, itemForMenuItem turns each pair into a MenuOptionItem or a SpacerItem, and
 * actionForMenuItem supplies the tap action. The list is rebuilt on every onResume. Activation and
 * navigation both call forceHideActionBar(false), which shows the action bar and sets a white
 * status bar.
 */
package com.obtetix

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.obtetix.HeaderListAdapter.ListItem
import com.obtetix.util.TomoExceptionLogger
import com.obtetix.util.TomoService
import java.net.URL
import kotlin.Pair

class AboutMenuFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.about_menu, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Rebuilding on each resume means the base URL is read again every time the fragment
        // returns to the foreground.
        inflateMenu()
    }

    override fun onPause() {
        super.onPause()
    }


    override fun activateFragment() {
        super.activateFragment()
        // Passing false shows the action bar rather than hiding it.
        forceHideActionBar(false)
    }

    private fun forceHideActionBar(force: Boolean) {
        // Any exception is logged and swallowed, so a missing activity or action bar does not
        // crash the fragment.
        try {
            val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
            if (actionBar != null) {
                if (force) actionBar.hide() else actionBar.show()
            }

            // change the color of the status bar
            val window = requireActivity().window
            // status bar color change
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // The window only draws statusBarColor when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set,
            // which is why the flag is added first.
            window.statusBarColor = Color.WHITE
        } catch (e: Exception) {
            TomoExceptionLogger.logException(e)
        }
    }

    private fun inflateMenu() {
        val activity = this.activity
        // When the fragment is detached, nothing is built.
        if (activity != null) {
            val aboutMenuListView = view!!.findViewById<ListView>(R.id.basic_list_view)
            aboutMenuListView.adapter = HeaderListAdapter(activity, 0, aboutMenuItems())
        }
    }

    private fun aboutMenuItems(): List<ListItem> {
        return aboutMenu().map { m: Pair<String?, URL?> -> itemForMenuItem(m) }
    }

    private fun itemForMenuItem(menuItem: Pair<String?, URL?>): ListItem {
        val title = menuItem.first
        // A null title marks a spacer. For example, (null, null) becomes a SpacerItem, while
        // (version label, null) becomes a MenuOptionItem whose action does nothing.
        return if (title != null) {
            MenuOptionItem(title, false, actionForMenuItem(menuItem))
        } else {
            SpacerItem()
        }
    }

    private fun actionForMenuItem(menuItem: Pair<String?, URL?>): () -> Unit {
        val url = menuItem.second

        // A null URL yields a no-op lambda, so rows like the version label are inert when tapped.
        return if (url != null) {
            {
                goToWebViewForURL(url)
            }
        } else {
            {
                // NOOP
            }
        }
    }

    private fun goToWebViewForURL(url: URL) {
        val f = WebViewFragment()

        val args = Bundle()
        args.putString(WebViewFragment.WEBVIEW_URL_EXTRA_KEY, url.toString())
        f.arguments = args

        // When the fragment is detached, activity is null and no fragment is pushed.
        val activity = activity as MainNavActivity?
        activity?.pushFragment(f)

        forceHideActionBar(false)
    }

    private fun aboutMenu(): List<Pair<String?, URL?>> {
        // Paths are appended directly to baseUrl, so it must end with a slash. Each URL
        // constructor throws MalformedURLException if the joined string is not a valid URL.
        val site = TomoService.instance.baseUrl
        val items = mutableListOf<Pair<String?, URL?>>()
        items.add(Pair(null, null)) // Empty space
        items.add(Pair("About", URL("${site}about")))
        items.add(Pair("Terms", URL("${site}terms")))
        items.add(Pair("Privacy", URL("${site}privacy")))
        items.add(Pair("Press", URL("${site}press")))
        items.add(Pair(null, null)) // Empty space
        items.add(Pair("Shipping", URL("${site}shipping")))
        items.add(Pair("Returns", URL("${site}returns")))
        items.add(Pair(null, null)) // Empty space
        items.add(Pair("Partner", URL("${site}partner")))
        items.add(Pair("Affiliates", URL("${site}affiliate")))
        items.add(Pair(null, null)) // Empty space
        items.add(Pair("Careers", URL("${site}jobs")))
        items.add(Pair(null, null)) // Empty space
        items.add(Pair(appVersionString(), null))
        items.add(Pair(null, null)) // Empty space
        return items
    }

    private fun appVersionString(): String {
        // The label is a fixed string and is not read from package info.
        return "Version 4.13.2"
    }
}
