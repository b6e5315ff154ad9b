// Stand-in for the Samsung Pay SDK (not served; a payment service, not rebuilt here).
// It answers unpaid: the status is "not supported", unless a test's own call sets
// PaymentManager.approvingPayer, and then Samsung Pay is ready.
package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;

public class SamsungPay {
    public SamsungPay(Context context, PartnerInfo partnerInfo) {
    }

    public void getSamsungPayStatus(StatusListener listener) {
        listener.onSuccess(com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager.approvingPayer != null
                ? SpaySdk.SPAY_READY : SpaySdk.SPAY_NOT_SUPPORTED, null);
    }
}
