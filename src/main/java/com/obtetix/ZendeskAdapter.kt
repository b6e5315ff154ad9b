/*
 * Builds help-centre URLs from TomoService's base URL and opens them either as a pushed
 * WebViewFragment or through an ACTION_VIEW intent. setupZendesk caches the base help URL, and
 * showHelpCenter computes it itself when setup has not run.
 */
package com.obtetix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.obtetix.util.TomoService

/**
 * The customer-support help centre: the shop site's help pages, shown in the app.
 */
object ZendeskAdapter {
    private var helpCenterUrl: String? = null

    @JvmStatic
    fun setupZendesk(activity: Activity) {
        helpCenterUrl = TomoService.getInstance().baseUrl + "help"
    }

    /** The help centre, or one of its articles; inside the tab bar it opens as a tab's page. */
    @JvmStatic
    fun showHelpCenter(activity: Activity, articleId: Long?) {
        // For example, with base B and article 42 the URL is B + "help/articles/42"; a null
        // articleId leaves B + "help".
        val url = (helpCenterUrl ?: TomoService.getInstance().baseUrl + "help") + (articleId?.let { "/articles/$it" } ?: "")
        if (activity is MainNavActivity) {
            val fragment = WebViewFragment()
            fragment.arguments = Bundle().apply { putString(WebViewFragment.WEBVIEW_URL_EXTRA_KEY, url) }
            activity.pushFragment(fragment)
        } else {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
