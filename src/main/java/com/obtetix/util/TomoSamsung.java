/*
 * Wraps the Samsung Pay in-app SDK for checkout. enableIfSupported checks the Samsung Pay status
 * and, when it is ready, requests the registered cards, marking Samsung Pay enabled on TomoService
 * only if a Mastercard, Visa or American Express card is found. checkout builds a custom payment
 * sheet from the order, with billing and shipping address controls and an amount box, then starts
 * the in-app payment. As the user edits addresses, the sheet listener stores them in shared fields
 * and validates shipping; once both are set, it fetches a repriced order and rebuilds the sheet.
 * On success the payment credential is reduced to a token, and the order is placed with the stored
 * addresses.
 */
package com.obtetix.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.payment.CardInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo.Address;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.AddressControl;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.AmountBoxControl;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.SheetItemType;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.SheetUpdatedListener;
import com.obtetix.model.Adjustment;
import com.obtetix.model.Order;
import com.obtetix.model.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TomoSamsung {

    /**
     * Holds the last manager handed out by paymentManager(), which reassigns it on every call.
     */
    private PaymentManager mPaymentManagerV2;
    /**
     * Set either by enableIfSupported or lazily by initPaymentManager, then reused for every
     * PaymentManager built here.
     */
    private PartnerInfo mPInfo;

    private final String BILLING_ADDRESS_ID = "TOMO_BILLING_ADDRESS";
    private final String SHIPPING_ADDRESS_ID = "TOMO_SHIPPING_ADDRESS";
    /**
     * Written by the sheet listener when the user picks addresses, and read by getTotal and by the
     * payment success callback; null until the user picks one.
     */
    private Address billingAddress;
    private Address shippingAddress;

    private Activity activity;
    private Context context;

    public TomoSamsung(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Runs asynchronously, and its only visible effect is through the card check that follows a
     * ready status. A NullPointerException or SecurityException from the status call is printed
     * and swallowed, so the caller never learns of it.
     */
    public void enableIfSupported() {

        Bundle bundle = new Bundle();
        bundle.putString("PartnerServiceType", SpaySdk.ServiceType.INAPP_PAYMENT.toString());
        mPInfo = new PartnerInfo(Utils.getMetaData(this.context, "spay_service_id"), bundle);
        SamsungPay samsungPay = new SamsungPay(this.context, mPInfo);

        try {
            samsungPay.getSamsungPayStatus(new StatusListener() {
                @Override
                public void onSuccess(int status, Bundle bundle) {
                    // Only a ready Samsung Pay goes on to the card check. Not ready and not
                    // supported are just logged, and any other value is ignored.
                    switch (status) {
                        case SpaySdk.SPAY_READY:
                            enableIfCardsRegistered();
                            break;
                        case SpaySdk.SPAY_NOT_READY:
                            Log.d("samsung_pay", "Samsung Pay is not ready");
                            break;
                        case SpaySdk.SPAY_NOT_SUPPORTED:
                            Log.d("samsung_pay", "SamsungPay is not supported!");
                            break;
                    }
                }

                @Override
                public void onFail(int errorCode, Bundle bundle) {
                    Log.d("samsung_pay", "onFail callback is called" + String.valueOf(errorCode));
                }
            });
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns VISIBLE only when TomoService reports a Samsung device, the reward setting is true
     * and the order has samsung_credit. Any exception, such as a null order or unboxing a null
     * Boolean setting, falls through to GONE.
     */
    public static int samsungLoyaltySlugVisibility(Order order, Context ctx) {
        try {
            Boolean samsungRewardActive = Settings.getBoolean(Settings.SAMSUNG_REWARD_ACTIVE, ctx);
            if (TomoService.isSamsung() && samsungRewardActive && (order.samsung_credit)) {
                return View.VISIBLE;
            }
        } catch (Exception e) {}
        return View.GONE;
    }

    /**
     * The context field is only set in the constructor, so this table holds at most one entry, and
     * every call after the first returns the same manager.
     */
    private Hashtable<Context, PaymentManager> managerHashtable = new Hashtable<>();

    private PaymentManager paymentManager() {
        // Assigns and tests in one expression, so the field always ends up holding the cached or
        // newly built manager.
        if ((mPaymentManagerV2 = managerHashtable.get(context)) == null) {
            mPaymentManagerV2 = initPaymentManager(context);
            managerHashtable.put(context, mPaymentManagerV2);
        }
        return mPaymentManagerV2;
    }

    private PaymentManager initPaymentManager(Context ctx) {
        // Reuses the partner info from enableIfSupported when it exists; otherwise builds the same
        // in-app service info from the spay_service_id metadata.
        if (mPInfo == null) {
            Bundle bundle = new Bundle();
            bundle.putString("PartnerServiceType",
                    SpaySdk.ServiceType.INAPP_PAYMENT.toString());
            String serviceId = Utils.getMetaData(ctx, "spay_service_id");
            mPInfo = new PartnerInfo(serviceId, bundle);
        }
        Log.d("samsung_pay", "init paymentManager");
        return new PaymentManager(ctx, mPInfo);
    }

    /**
     * Scans the cards only until the first supported brand is found; a list holding only other
     * brands leaves the flag false. A null or empty list takes the logging branch.
     */
    private PaymentManager.CardInfoListener mCardInfoListener = new PaymentManager.CardInfoListener() {
        @Override
        public void onResult(List<CardInfo> cardList) {
            boolean supportCardBrand = false;
            for (int i = 0; cardList != null && i < cardList.size(); i++) {
                CardInfo cardInfo = cardList.get(i);
                SpaySdk.Brand brand = cardInfo.getBrand();

                switch (brand) {
                    case AMERICANEXPRESS:
                    case MASTERCARD:
                    case VISA:
                        supportCardBrand = true;
                        break;
                }

                if (supportCardBrand) {
                    break;
                }
            }

            if (cardList != null && cardList.size() > 0 && supportCardBrand) {
                TomoService.getInstance().setSamsungPayEnabled();
            } else {
                Log.d("samsung", "CardInfoListener: No Cards registered w/ SamsungPay");
            }
        }

        @Override
        public void onFailure(int errorCode, Bundle errorData) {
            Log.d("samsung", "CardInfoListener: Failure");
        }
    };

    /**
     * Passes a null filter bundle, and the answer arrives later through mCardInfoListener.
     */
    private void enableIfCardsRegistered() {
        PaymentManager pm = paymentManager();
        pm.requestCardInfo(null, mCardInfoListener);
    }

    /**
     * Requests the 3DS protocol and both billing and shipping addresses, and allows only the three
     * listed brands. Merchant id and name come from manifest metadata. Building the sheet also
     * replaces sheetUpdatedListener.
     */
    private CustomSheetPaymentInfo makeTransactionDetailsWithSheet(Order order) {
        List<SpaySdk.Brand> allowedCard = new ArrayList<>();
        allowedCard.add(SpaySdk.Brand.MASTERCARD);
        allowedCard.add(SpaySdk.Brand.VISA);
        allowedCard.add(SpaySdk.Brand.AMERICANEXPRESS);
        Log.d("samsung_pay", "orderNumber: " + order.number);

        CustomSheetPaymentInfo customSheetPaymentInfo_3DS = new CustomSheetPaymentInfo.Builder()
                .setMerchantId(Utils.getMetaData(context, "spay_merchant_id"))
                .setMerchantName(Utils.getMetaData(context, "spay_merchant_name"))
                .setOrderNumber(order.number)
                .setPaymentProtocol(CustomSheetPaymentInfo.PaymentProtocol.PROTOCOL_3DS)
                .setAddressInPaymentSheet(CustomSheetPaymentInfo.AddressInPaymentSheet.NEED_BILLING_AND_SHIPPING)
                .setAllowedCardBrands(allowedCard)
                .setCardHolderNameEnabled(false)
                .setCustomSheet(makeUpSheet(order))
                .build();
        return customSheetPaymentInfo_3DS;
    }

    /**
     * show runs before the order is placed. hide runs when the credential cannot be parsed or when
     * the SDK reports failure. orderResponder receives the result of placeSamsungPayOrder.
     */
    private PaymentManager.CustomSheetTransactionInfoListener makeCustomSheetTranListener
            (final PaymentManager pm, final Responder<Order> orderResponder, final Runnable show, final Runnable hide) {
        return new PaymentManager.CustomSheetTransactionInfoListener() {
            @Override
            public void onCardInfoUpdated
                    (CardInfo selectedCardInfo, CustomSheet customSheet) {

                // A card change needs no edits here; the sheet is handed back unchanged so the SDK
                // can continue.
                pm.updateSheet(customSheet);
            }

            @Override
            public void onSuccess(CustomSheetPaymentInfo customSheetPaymentInfo,
                                  String paymentCredential,
                                  Bundle resultData) {
                try {
                    show.run();
                    String orderToken = null;
                    // The pattern must match the whole credential. For example, "tok_abc" is used
                    // as is, while {"reference":"r1"} yields "r1". Non-JSON text or a missing
                    // reference key throws JSONException, which hides the progress UI and shows a
                    // toast.
                    Pattern tokenPattern = Pattern.compile("tok_.*");
                    Matcher matcher = tokenPattern.matcher(paymentCredential);
                    if (matcher.matches()) {
                        orderToken = paymentCredential;
                    } else {
                        JSONObject inner = new JSONObject(paymentCredential);
                        orderToken = inner.getString("reference");
                    }
                    // Uses the addresses captured by the sheet listener, not those in
                    // customSheetPaymentInfo.
                    TomoService.getInstance().placeSamsungPayOrder(billingAddress, shippingAddress, orderToken, orderResponder);
                } catch (JSONException e) {
                    hide.run();
                    Log.d("samsung_pay", e.getMessage());
                    Toast.makeText(context, "An unexpected error occurred", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int errorCode, Bundle errorData) {
                try {
                    // Hides the progress UI before logging, so the screen is restored even if the
                    // logging that follows throws.
                    hide.run();
                    logSdkErrorName(errorCode);
                    // Code -7 gets the user-cancel message; every other code is logged with its
                    // number.
                    if (errorCode != -7) {
                        Log.d("samsung_pay", "onFailure : " + String.valueOf(errorCode));
                    } else {
                        Log.d("samsung_pay", "onFailure: User cancelled");
                    }
                } catch (Error e) {
                    e.printStackTrace();
                    TomoExceptionLogger.INSTANCE.logException(e);
                }
            }
        };
    }

    /**
     * Uses reflection over SpaySdk's declared fields, and logs the name of each public static
     * final int constant whose value equals code. If several constants share the value, each is
     * logged; if none does, nothing is logged.
     */
    public static void logSdkErrorName(int code) {
        for (Field field : SpaySdk.class.getDeclaredFields()) {
            try {
                int fieldModifiers = field.getModifiers();
                boolean isProtected = Modifier.isProtected(fieldModifiers);
                boolean isPublic = Modifier.isPublic(fieldModifiers);
                boolean isFinal = Modifier.isFinal(fieldModifiers);
                boolean isStatic = Modifier.isStatic(fieldModifiers);

                if (isStatic && !isProtected && isPublic && isFinal && field.getType() == Integer.TYPE) {
                    // field.get(null) works because only static fields reach this point; the boxed
                    // Integer is unboxed for the comparison.
                    if ((Integer)field.get(null) == code) {
                        Log.d("samsung_pay", "samsungPay failed : " + String.valueOf(code) + " : " + field.getName());
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                Log.d("samsung_pay", "error pulling constant");
            }

        }
    }

    /**
     * The sheet is built before the payment starts, so sheetUpdatedListener and the address
     * controls are already wired when the SDK shows it.
     */
    public void checkout(Order order, final Responder<Order> orderResponder, final Runnable show, final Runnable hide) {
        final PaymentManager pm = paymentManager();
        CustomSheetPaymentInfo hold = makeTransactionDetailsWithSheet(order);
        pm.startInAppPayWithCustomSheet(hold, makeCustomSheetTranListener(pm, orderResponder, show, hide));
    }

    /**
     * Replaced on every makeUpSheet call. Address controls pick up whatever listener is current
     * when they are created.
     */
    private SheetUpdatedListener sheetUpdatedListener;

    private CustomSheet makeUpSheet(final Order order) {

        final PaymentManager pm = paymentManager();

        // Must be assigned before addressControl runs below, because each control attaches the
        // current field value.
        sheetUpdatedListener = new SheetUpdatedListener() {
            @Override
            public void onResult(String changedCustomSheetControlId, CustomSheet CustomSheet) {
                try {
                    // Events from any other control, such as the amount box, match no case and
                    // skip straight to the total check.
                    switch(changedCustomSheetControlId) {
                        case BILLING_ADDRESS_ID:
                            AddressControl billingControl = (AddressControl) CustomSheet.getSheetControl(BILLING_ADDRESS_ID);
                            billingAddress = billingControl.getAddress();
                            pm.updateSheet(CustomSheet);
                            break;
                        case SHIPPING_ADDRESS_ID:
                            AddressControl shippingControl = (AddressControl) CustomSheet.getSheetControl(SHIPPING_ADDRESS_ID);
                            shippingAddress = shippingControl.getAddress();
                            // Throws an Error on bad input. That Error is caught below and
                            // reported to the sheet through the error form of updateSheet,
                            // carrying the message.
                            validateShipping(shippingAddress);
                            pm.updateSheet(CustomSheet);
                            break;
                    }

                    // Repricing starts only once both addresses are known, and then repeats after
                    // every later address change.
                    if (billingAddress != null && shippingAddress != null) {
                        getTotal(pm);
                    }
                } catch (Error e) {
                    pm.updateSheet(CustomSheet, -220, e.getMessage());
                }
            }
        };

        // Controls are added in a fixed order: billing, then shipping, then amounts.
        CustomSheet sheet = new CustomSheet();

        AddressControl control = addressControl("Billing");
        sheet.addControl(control);

        control = addressControl("Shipping");
        sheet.addControl(control);

        AmountBoxControl amountBoxControl = amountBoxControl(order);
        sheet.addControl(amountBoxControl);
        return sheet;
    }

    /**
     * Fetches the order priced for the stored addresses, then rebuilds the whole sheet, with a new
     * listener and new controls, from that order and pushes it. An IllegalStateException from the
     * update is only printed. A failure falls back to the default Responder handling.
     */
    private void getTotal(final PaymentManager pm) {

        TomoService.getInstance().fetchOrder(billingAddress, shippingAddress, new Responder<Order>(activity) {
            @Override
            public void success(Order order) {
                try {
                    CustomSheet sheet = makeUpSheet(order);
                    pm.updateSheet(sheet);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(String error) {
                super.failure(error);
            }
        });
    }

    /**
     * Accepts only "Billing" or "Shipping"; anything else throws IllegalArgumentException. For
     * example, "Billing" gives the title "Billing Address", the id BILLING_ADDRESS_ID and the
     * BILLING_ADDRESS item type.
     */
    private AddressControl addressControl(String addressType) {

        String addressTitle;
        String addressId;
        SheetItemType itemType;


        switch (addressType) {
            case "Billing":
                itemType = SheetItemType.BILLING_ADDRESS;
                addressTitle = addressType + " Address";
                addressId = BILLING_ADDRESS_ID;
                break;
            case "Shipping":
                itemType = SheetItemType.SHIPPING_ADDRESS;
                addressTitle = addressType + " Address";
                addressId = SHIPPING_ADDRESS_ID;
                break;
            default:
                throw new IllegalArgumentException();
        }

        AddressControl addressControl = new AddressControl(addressId, itemType);
        if (itemType == SheetItemType.SHIPPING_ADDRESS) {
            // show the phone number on the shipping address
            addressControl.setDisplayOption(4);
        }

        addressControl.setAddressTitle(addressTitle);
        // Attaches the current listener field, so this must run after makeUpSheet has assigned it.
        addressControl.setSheetUpdatedListener(sheetUpdatedListener);
        return addressControl;
    }

    /**
     * The currency is fixed to USD, and amounts are parsed from the order's strings: item_total
     * "12.50" becomes 12.5. A bad subtotal or total throws to the caller. A bad adjustment amount,
     * or any IllegalArgumentException from addItem, only skips that adjustment and logs it.
     */
    private AmountBoxControl amountBoxControl(final Order order) {
        String amountBoxControlId = "id_amount";
        String currencyCode = "USD";

        AmountBoxControl amountBoxControl = new AmountBoxControl(amountBoxControlId, currencyCode);

        //Add Item
        String itemId = "subtotal";
        String itemName = "Subtotal";
        String itemPrice = order.item_total;
        String itemDesc = "";
        amountBoxControl.addItem(itemId, itemName, Double.parseDouble(itemPrice), itemDesc);

        if (order.adjustments != null) {
            for (Adjustment a : order.adjustments) {
                try {
                    // The adjustment name serves as both the item id and the label shown to the
                    // user.
                    amountBoxControl.addItem(a.name, a.name, Double.parseDouble(a.amount), "");
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    TomoExceptionLogger.INSTANCE.logException(e);
                }
            }
        }

        //Update Total
        amountBoxControl.setAmountTotal(Double.parseDouble(order.total), "_price_only_");
        return amountBoxControl;
    }

    /**
     * Rejects a shipping address by throwing an Error. The name is trimmed and runs of spaces are
     * collapsed, then the first word becomes the first name and the rest the last name. For
     * example, "  Ann  Marie  Lee " gives "Ann" and "Marie Lee", while a single word such as "Lee"
     * is rejected.
     */
    private void validateShipping(Address address) {

        String phoneNumber = address.getPhoneNumber();
        // A phone number that is empty or only whitespace fails.
        if (phoneNumber.matches("\\s*")) {
            throw new Error("Shipping address must include a valid phone number!");
        }

        String name = address.getAddressee().trim().replaceAll(" +", " ");

        if (name.matches("\\s*")) {
            throw new Error("Shipping address must include your full name!");
        }

        ArrayList<String> nameArray = new ArrayList<>(Arrays.asList(name.split(" ")));

        if (nameArray.size() < 2) {
            throw new Error("Shipping address must include first and last names!");
        }

        String firstName = nameArray.remove(0);
        String lastName = TextUtils.join(" ", nameArray.toArray());

        if (firstName.length() < 1 || lastName.length() < 1) {
            throw new Error("Shipping address must include first and last names!");
        }

        Log.d("samsung_pay", "validated firstName: " + firstName);
        Log.d("samsung_pay", "validated lastName: " + lastName);
    }
}
