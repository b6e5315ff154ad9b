/*
 * Shows the account's email preference page from the service in a WebView signed in with the app's
 * own session. Cookies held by NetworkTask are copied into the WebView cookie store before the
 * page is requested, and mailto links on the page go to a mail app instead of loading in the
 * WebView.
 */
package com.obtetix.account;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtetix.BaseFragment;
import com.obtetix.R;
import com.obtetix.util.TomoService;
import com.obtetix.util.network.NetworkTask;

import java.net.HttpCookie;
import java.net.URISyntaxException;

public class AccountPreferencesFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebView webview = (WebView)getView().findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        // Only the name, value and domain of each HttpCookie are copied; path, expiry and secure
        // flags are not carried over, and null entries are skipped.
        for (HttpCookie cookie : NetworkTask.getCookies()) {
            if (cookie != null) {
                String domain = cookie.getDomain();
                if (domain == null) {
                    // A cookie with no domain of its own is filed under the service's domain
                    // instead.
                    domain = TomoService.getInstance().getDomain();
                }
                // Example: a cookie sid=abc with no domain becomes "sid=abc; domain=" followed by
                // the service domain.
                String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + domain;
                cookieManager.setCookie(domain, cookieString);
            }
        }

        String emailPrefsUrl = TomoService.getInstance().getBaseUrl() + "account/email_prefs";

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    Intent intent = null;
                    try {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        view.getContext().startActivity(intent);
                    } catch (URISyntaxException | ActivityNotFoundException e) {
                        // A device without a mail app keeps the page as it is.
                        e.printStackTrace();
                    }
                    // The page reloads whether or not a mail app opened, and returning true keeps
                    // the WebView from loading the mailto URL itself.
                    view.reload();
                    return true;
                }
                //no firing off intent for http
                return false;
            }
        });
        // Runs last, after the cookies are stored and the client is set, so the first request
        // already carries the session and link handling applies from the start.
        webview.loadUrl(emailPrefsUrl);
    }
}
