// Stand-in for the Samsung Pay SDK (not served; a payment service, not rebuilt here).
// There is no Samsung Pay app on this host: the status is always "not supported".
package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;

public class SamsungPay {
    public SamsungPay(Context context, PartnerInfo partnerInfo) {
    }

    public void getSamsungPayStatus(StatusListener listener) {
        listener.onSuccess(SpaySdk.SPAY_NOT_SUPPORTED, null);
    }
}
