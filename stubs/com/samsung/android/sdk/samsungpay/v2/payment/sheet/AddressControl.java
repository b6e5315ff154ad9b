// Stand-in for the Samsung Pay SDK (not served; a payment service, not rebuilt here).
package com.samsung.android.sdk.samsungpay.v2.payment.sheet;

import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo;

public class AddressControl extends SheetControl {
    private final SheetItemType type;
    private int displayOption;
    private String title;
    private SheetUpdatedListener listener;
    private CustomSheetPaymentInfo.Address address;

    public AddressControl(String controlId, SheetItemType type) {
        super(controlId);
        this.type = type;
    }

    public void setDisplayOption(int option) { displayOption = option; }
    public void setAddressTitle(String addressTitle) { title = addressTitle; }
    public void setSheetUpdatedListener(SheetUpdatedListener sheetUpdatedListener) { listener = sheetUpdatedListener; }
    public void setAddress(CustomSheetPaymentInfo.Address newAddress) { address = newAddress; }
    public CustomSheetPaymentInfo.Address getAddress() { return address; }
    public SheetItemType getSheetItemType() { return type; }
    public SheetUpdatedListener getSheetUpdatedListener() { return listener; }
}
