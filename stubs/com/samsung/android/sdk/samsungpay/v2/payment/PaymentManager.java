// Stand-in for the Samsung Pay SDK (not served; a payment service, not rebuilt here).
// It answers unpaid: there are no cards and a payment sheet is cancelled, unless a test's own call
// sets approvingPayer. Then the payer's card is registered, and the sheet shows the payer's addresses
// (telling the sheet's listeners, as a user's pick does) and pays with a gateway token for the card.
package com.samsung.android.sdk.samsungpay.v2.payment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.AddressControl;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.SheetControl;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.SheetItemType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * updateSheet here only keeps the sheet and ignores any error code and message, where Samsung Pay
 * redraws its payment sheet with them; requestCardInfo ignores its data and never calls onFailure.
 */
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

    /** The Samsung account that pays: its card and its billing and shipping addresses. */
    public static class Payer {
        final SpaySdk.Brand brand;
        final String last4, expiry;
        final CustomSheetPaymentInfo.Address billing, shipping;

        /** The expiry is MMYY, as on the card. */
        public Payer(SpaySdk.Brand brand, String last4, String expiry, CustomSheetPaymentInfo.Address billing, CustomSheetPaymentInfo.Address shipping) {
            this.brand = brand;
            this.last4 = last4;
            this.expiry = expiry;
            this.billing = billing;
            this.shipping = shipping;
        }
    }

    /** Set only by a test's own call. */
    public static Payer approvingPayer;

    private CustomSheet sheet;

    public PaymentManager(Context context, PartnerInfo partnerInfo) {
    }

    public void requestCardInfo(Bundle data, CardInfoListener listener) {
        List<CardInfo> cards = new ArrayList<>();
        if (approvingPayer != null) cards.add(new CardInfo(approvingPayer.brand));
        listener.onResult(cards);
    }

    public void startInAppPayWithCustomSheet(CustomSheetPaymentInfo info, CustomSheetTransactionInfoListener listener) {
        sheet = info.getCustomSheet();
        final Payer payer = approvingPayer;
        if (payer == null) {
            listener.onFailure(SpaySdk.ERROR_USER_CANCELED, null);
            return;
        }
        for (SheetControl control : sheet.getSheetControls()) {
            if (!(control instanceof AddressControl)) continue;
            AddressControl address = (AddressControl) control;
            address.setAddress(address.getSheetItemType() == SheetItemType.BILLING_ADDRESS ? payer.billing : payer.shipping);
            address.getSheetUpdatedListener().onResult(address.getControlId(), sheet);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(info,
                "tok_" + payer.brand.name().toLowerCase(Locale.US) + "_" + payer.last4 + "_" + payer.expiry, null));
    }

    public void updateSheet(CustomSheet customSheet) {
        sheet = customSheet;
    }

    public void updateSheet(CustomSheet customSheet, int errorCode, String errorMessage) {
        sheet = customSheet;
    }
}
