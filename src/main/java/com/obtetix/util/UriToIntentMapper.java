/*
 * Turns an incoming intent into an activity launch. dispatchIntent parses the intent's URI with
 * DispatchParser into a DeeplinkDispatch and starts MainNavActivity with it and an open flag as
 * extras. dispatchDLIntent starts LinkDispatcherActivity without forwarding anything from the
 * intent.
 */
package com.obtetix.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obtetix.LinkDispatcherActivity;
import com.obtetix.MainNavActivity;

public class UriToIntentMapper {
    /**
     * Used both to build the target intents and to start the activities.
     */
    private Context mContext;
    private DispatchBuilder mIntentBuilder;

    public UriToIntentMapper(Context context, DispatchBuilder intentBuilder) {
        this.mContext = context;
        this.mIntentBuilder = intentBuilder;
    }
    public void dispatchIntent(Intent intent) {
        Uri data = intent.getData();
        DeeplinkDispatch builtObject = buildIntent(data);
        Intent mainIntent = new Intent(mContext, MainNavActivity.class);
        mainIntent.putExtra(MainNavActivity.DEEPLINK_DISPATCH_EXTRA, builtObject);
        mainIntent.putExtra(MainNavActivity.OPEN_EXTRA_KEY, uriHasOpenQuery(data));
        mContext.startActivity(mainIntent);
    }

    public void dispatchDLIntent(Intent intent) {
        Intent mainIntent = new Intent(mContext, LinkDispatcherActivity.class);
        mContext.startActivity(mainIntent);
    }

    private DeeplinkDispatch buildIntent(Uri uri) {
        return DispatchParser.Companion.deepLink(uri);
    }

    /**
     * True only when the open query parameter is exactly "1"; for example, "open=true" or a
     * missing parameter gives false.
     */
    private static boolean uriHasOpenQuery(Uri uri) {
        return (uri.getQueryParameter("open")  != null && uri.getQueryParameter("open").equals("1"));
    }
}
