// Stand-in for the Samsung Pay SDK (not served; a payment service, not rebuilt here).
package com.samsung.android.sdk.samsungpay.v2.payment.sheet;

public enum SheetItemType { BILLING_ADDRESS, SHIPPING_ADDRESS, AMOUNT_ITEM, AMOUNT_TOTAL }
