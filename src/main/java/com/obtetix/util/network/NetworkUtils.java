/*
 * Reports whether the device has any connected network, a connected mobile network, or a connected
 * Wi-Fi network, and each answer is false when the system has none to give.
 */
package com.obtetix.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks that NetworkTask makes before each request.
 */
public class NetworkUtils {

    /**
     * A null type asks for the active network. A missing ConnectivityManager gives null, which
     * every caller treats as not connected.
     */
    private static NetworkInfo info(Context context, Integer type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        return type == null ? manager.getActiveNetworkInfo() : manager.getNetworkInfo(type);
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = info(context, null);
        return info != null && info.isConnected();
    }

    public static boolean isMobileConnected(Context context) {
        // Looks up this network type directly, so the answer holds even when a different network
        // is the active one.
        NetworkInfo info = info(context, ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = info(context, ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }
}
