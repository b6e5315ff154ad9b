// Stand-in for the Nanigans ad-analytics SDK, which is not rebuilt here: every event is dropped.
package com.nanigans.android.sdk;

import android.app.Activity;

public class NanigansEventManager {
    private static final NanigansEventManager INSTANCE = new NanigansEventManager();

    public static NanigansEventManager getInstance() {
        return INSTANCE;
    }

    public void onActivityCreate(Activity activity, String facebookAppId, int appId) {
    }

    public void setUserId(String userId) {
    }

    public void trackAppLaunch(String url) {
    }

    public void trackPurchase(Float[] prices, String[] skus, Double[] quantities) {
    }

    public void trackAddToCart(Float price, String sku, Double quantity) {
    }

    public void onDestroy() {
    }
}
