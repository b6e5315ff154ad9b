// Stand-in for the Samsung Pay SDK (not served; a payment service, not rebuilt here).
package com.samsung.android.sdk.samsungpay.v2.payment;

import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

import java.util.List;

/**
 * The builder's setters other than setCustomSheet drop their values in this stub, while Samsung
 * Pay's builder keeps the merchant, order, protocol, address and card-brand settings on the
 * payment info.
 */
public class CustomSheetPaymentInfo {
    public enum PaymentProtocol { PROTOCOL_3DS, PROTOCOL_EMV }

    public enum AddressInPaymentSheet { DO_NOT_SHOW, NEED_BILLING_AND_SHIPPING, NEED_BILLING_SEND_SHIPPING, NEED_SHIPPING_SPAY }

    public static class Address {
        private final String addressee, addressLine1, addressLine2, city, state, countryCode, postalCode, phoneNumber;

        public Address(String addressee, String addressLine1, String addressLine2, String city, String state,
                       String countryCode, String postalCode, String phoneNumber) {
            this.addressee = addressee;
            this.addressLine1 = addressLine1;
            this.addressLine2 = addressLine2;
            this.city = city;
            this.state = state;
            this.countryCode = countryCode;
            this.postalCode = postalCode;
            this.phoneNumber = phoneNumber;
        }

        public String getAddressee() { return addressee; }
        public String getAddressLine1() { return addressLine1; }
        public String getAddressLine2() { return addressLine2; }
        public String getCity() { return city; }
        public String getState() { return state; }
        public String getCountryCode() { return countryCode; }
        public String getPostalCode() { return postalCode; }
        public String getPhoneNumber() { return phoneNumber; }
    }

    private CustomSheet customSheet;

    public CustomSheet getCustomSheet() {
        return customSheet;
    }

    public static class Builder {
        private final CustomSheetPaymentInfo info = new CustomSheetPaymentInfo();

        public Builder setMerchantId(String merchantId) { return this; }
        public Builder setMerchantName(String merchantName) { return this; }
        public Builder setOrderNumber(String orderNumber) { return this; }
        public Builder setPaymentProtocol(PaymentProtocol protocol) { return this; }
        public Builder setAddressInPaymentSheet(AddressInPaymentSheet option) { return this; }
        public Builder setAllowedCardBrands(List<SpaySdk.Brand> brands) { return this; }
        public Builder setCardHolderNameEnabled(boolean enabled) { return this; }

        public Builder setCustomSheet(CustomSheet sheet) {
            info.customSheet = sheet;
            return this;
        }

        public CustomSheetPaymentInfo build() {
            return info;
        }
    }
}
