// Stand-in for the Samsung Pay SDK (not served; a payment service, not rebuilt here).
// Its int constants are what TomoSamsung.logSdkErrorName looks up by reflection.
package com.samsung.android.sdk.samsungpay.v2;

public class SpaySdk {
    public static final int SPAY_NOT_SUPPORTED = 0;
    public static final int SPAY_NOT_READY = 1;
    public static final int SPAY_READY = 2;
    public static final int ERROR_NONE = 0;
    public static final int ERROR_SPAY_INTERNAL = -1;
    public static final int ERROR_USER_CANCELED = -7;
    public static final int ERROR_NOT_SUPPORTED = -105;

    public enum ServiceType { INAPP_PAYMENT, APP2APP }

    public enum Brand { AMERICANEXPRESS, MASTERCARD, VISA, DISCOVER, UNKNOWN_CARD }
}
