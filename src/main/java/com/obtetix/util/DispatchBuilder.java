/*
 * Builds DispatchItem values that pair a DispatchRunner fragment title, a URL derived from a deep
 * link Uri, and the extra key under which the target fragment reads that URL. Most builders go
 * through dispatchItem, which has TomoService format the Uri with a ".json" path. webViewItem
 * formats it with an empty path instead, and showroomItem carries no URL at all.
 */
package com.obtetix.util;

import android.net.Uri;

import com.obtetix.ProductFragment;
import com.obtetix.SaleFragment;
import com.obtetix.SalesFragment;
import com.obtetix.StoreFragment;
import com.obtetix.WebViewFragment;
import com.obtetix.checkout.OrderFragment;

public class DispatchBuilder {

    /**
     * A null uri still yields an item, with a null url, so a fragment can be opened without a deep
     * link.
     */
    private static DispatchItem dispatchItem(Uri uri, DispatchRunner.DispatchFragment dispatch, String extraKey) {
        String url = null;
        if (uri != null) {
            String path = ".json";
            url = TomoService.getInstance().formatDeeplinkURLString(uri, path);
        }

        return new DispatchItem(dispatch.getTitle(), url, extraKey);
    }

    public static DispatchItem salesFragment(Uri uri) {
        return dispatchItem(uri,
                DispatchRunner.DispatchFragment.SALES_FRAGMENT,
                SalesFragment.SALES_URL_EXTRA_KEY);
    }

    public static DispatchItem storeItem(Uri uri) {
        return dispatchItem(uri,
                DispatchRunner.DispatchFragment.STORE_FRAGMENT,
                StoreFragment.STORE_URL_EXTRA_KEY);
    }

    public static DispatchItem saleItem(Uri uri) {
        return dispatchItem(uri,
                DispatchRunner.DispatchFragment.SALE_FRAGMENT,
                SaleFragment.SALE_URL_EXTRA_KEY);
    }

    public static DispatchItem productItem(Uri uri) {
        return dispatchItem(uri,
                DispatchRunner.DispatchFragment.PRODUCT_FRAGMENT,
                ProductFragment.PRODUCT_URL_EXTRA_KEY);
    }

    /**
     * Builds the same item as storeItem, so holiday links open the store fragment under the store
     * URL key.
     */
    public static DispatchItem holidayStoreItem(Uri uri) {
        return dispatchItem(uri,
                DispatchRunner.DispatchFragment.STORE_FRAGMENT,
                StoreFragment.STORE_URL_EXTRA_KEY);
    }
    
    /**
     * Cart links open the order fragment and pass the URL under its order key.
     */
    public static DispatchItem cartItem(Uri uri) {
        return dispatchItem(uri,
                DispatchRunner.DispatchFragment.ORDER_FRAGMENT,
                OrderFragment.ORDER_URL_EXTRA_KEY);
    }

    /**
     * Calls formatDeeplinkURLString directly, without the null check that dispatchItem performs.
     */
    public static DispatchItem webViewItem(Uri uri) {
        // web links are used without the .json suffix
        String url = TomoService.getInstance().formatDeeplinkURLString(uri, "");
        return new DispatchItem(DispatchRunner.DispatchFragment.WEB_FRAGMENT.getTitle(),
                url,
                WebViewFragment.Companion.getWEBVIEW_URL_EXTRA_KEY());
    }

    /**
     * Uses empty strings for the url and extra key, whereas dispatchItem leaves a missing url as
     * null.
     */
    public static DispatchItem showroomItem() {
        return new DispatchItem(DispatchRunner.DispatchFragment.SHOWROOM_FRAGMENT.getTitle(),
                "",
                "");
    }
}
