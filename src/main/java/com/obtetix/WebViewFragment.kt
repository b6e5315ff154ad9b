/*
 * Inflates a layout holding a WebView and loads the URL passed in its arguments, with JavaScript
 * enabled.
 */
package com.obtetix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows a page of the shop's site, given by URL under WEBVIEW_URL_EXTRA_KEY; links open in place.
 */
class WebViewFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = view.findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.webViewClient = WebViewClient()
        // Without the argument, the WebView stays blank.
        arguments?.getString(WEBVIEW_URL_EXTRA_KEY)?.let { webView.loadUrl(it) }
    }

    companion object {
        /**
         * Bundle key read in onViewCreated and set by callers such as ZendeskAdapter.
         */
        val WEBVIEW_URL_EXTRA_KEY = "WEBVIEW_URL_EXTRA_KEY"
    }
}
