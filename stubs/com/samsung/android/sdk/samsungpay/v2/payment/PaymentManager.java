// Stand-in for the Samsung Pay SDK (not served; a payment service, not rebuilt here).
// With no Samsung Pay app there are no cards, and a payment sheet is always cancelled by the user.
package com.samsung.android.sdk.samsungpay.v2.payment;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

import java.util.ArrayList;
import java.util.List;

public class PaymentManager {
    public interface CardInfoListener {
        void onResult(List<CardInfo> cardList);

        void onFailure(int errorCode, Bundle errorData);
    }

    public interface CustomSheetTransactionInfoListener {
        void onCardInfoUpdated(CardInfo selectedCardInfo, CustomSheet customSheet);

        void onSuccess(CustomSheetPaymentInfo info, String paymentCredential, Bundle extraData);

        void onFailure(int errorCode, Bundle errorData);
    }

    private CustomSheet sheet;

    public PaymentManager(Context context, PartnerInfo partnerInfo) {
    }

    public void requestCardInfo(Bundle data, CardInfoListener listener) {
        listener.onResult(new ArrayList<CardInfo>());
    }

    public void startInAppPayWithCustomSheet(CustomSheetPaymentInfo info, CustomSheetTransactionInfoListener listener) {
        sheet = info.getCustomSheet();
        listener.onFailure(SpaySdk.ERROR_USER_CANCELED, null);
    }

    public void updateSheet(CustomSheet customSheet) {
        sheet = customSheet;
    }

    public void updateSheet(CustomSheet customSheet, int errorCode, String errorMessage) {
        sheet = customSheet;
    }
}
