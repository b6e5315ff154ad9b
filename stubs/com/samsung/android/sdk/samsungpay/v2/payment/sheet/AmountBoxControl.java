// Stand-in for the Samsung Pay SDK (not served; a payment service, not rebuilt here).
package com.samsung.android.sdk.samsungpay.v2.payment.sheet;

import java.util.LinkedHashMap;
import java.util.Map;

public class AmountBoxControl extends SheetControl {
    private final String currencyCode;
    private final Map<String, Double> items = new LinkedHashMap<>();

    public AmountBoxControl(String controlId, String currencyCode) {
        super(controlId);
        this.currencyCode = currencyCode;
    }

    public void addItem(String id, String title, double price, String extraPrice) {
        if (items.containsKey(id)) {
            throw new IllegalArgumentException("item " + id + " is already added");
        }
        items.put(id, price);
    }

    public void setAmountTotal(double price, String displayOption) {
        items.put("total", price);
    }
}
