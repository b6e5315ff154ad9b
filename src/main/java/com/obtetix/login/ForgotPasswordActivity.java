/*
 * Loads the server's password reset page, built from TomoService's base URL, in a WebView that has
 * JavaScript on and sends the user agent string returned by NetworkTask.getUserAgent().
 */
package com.obtetix.login;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtetix.BaseActionBarActivity;
import com.obtetix.R;
import com.obtetix.util.TomoService;
import com.obtetix.util.network.NetworkTask;

public class ForgotPasswordActivity extends BaseActionBarActivity{
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        WebView webView = (WebView) findViewById(R.id.webview);
        	

        webView.getSettings().setJavaScriptEnabled(true);
        
        String url = TomoService.getInstance().getBaseUrl() + "password_resets/new";
        webView.setWebViewClient(new WebViewClient() {
        
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// Returning false makes the WebView load every link itself instead of passing it
        		// to another app, so the whole reset flow stays on this screen.
        		return false;
        	}
        });

        webView.getSettings().setUserAgentString(NetworkTask.getUserAgent());
        webView.loadUrl(url);
    }
}
