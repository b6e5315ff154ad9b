// Stand-in for the Samsung Pay SDK (not served; a payment service, not rebuilt here).
package com.samsung.android.sdk.samsungpay.v2.payment.sheet;

public interface SheetUpdatedListener {
    void onResult(String updatedControlId, CustomSheet sheet);
}
