/*
 * Static helpers for an Android shopping app. They cover stream-to-bytes and bitmap conversion,
 * package and manifest lookups, email checks, list filtering, amount formatting, dp conversion and
 * search-term highlighting in a TextView. They also turn Samsung Pay, Google wallet and Google Pay
 * results into JSON order strings. Each order builder produces a "customer" object with first and
 * last name, a "custom_fields" shipping block and a top-level "riskified_guid"; some also add
 * "credit_card.billing_address", "stripeToken" and "payment_method". The only shared state is
 * localeMap, which is rebuilt for each three-letter to two-letter country code conversion used by
 * the Samsung Pay path.
 */
package com.obtetix.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.PaymentData;
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.obtetix.R;
import com.obtetix.util.riskified.RiskifiedUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * For a ByteArrayInputStream, available() reports every remaining byte, so a single read into
     * an array of that size takes the rest. Any other stream is drained in 1024-byte chunks until
     * read returns -1. The stream is left open, so the caller keeps ownership and must close it.
     */
    public static byte[] getBytes(InputStream inputStream) throws IOException {

        if (inputStream instanceof ByteArrayInputStream) {
            int size = inputStream.available();
            byte[] theBytes = new byte[size];
            inputStream.read(theBytes, 0, size);
            return theBytes;
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // A read may return fewer than 1024 bytes, so only the first len bytes are copied; a
            // 2500-byte stream is written as 1024, 1024 and 452.
            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        }

    }

    /**
     * Looking the package up either succeeds, giving true, or throws NameNotFoundException, giving
     * false; any other exception passes to the caller.
     */
    public static boolean isAppInstalled(String packageName, Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean isInstalled;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * Delegates to the Commons Validator singleton and reports any exception it throws as an
     * invalid address instead of passing it up.
     */
    public static boolean isValidEmailAddress(String emailAddress) {
        try {
            return EmailValidator.getInstance().isValid(emailAddress);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Decodes the whole array with dithering off; BitmapFactory returns null when the bytes are
     * not a decodable image.
     */
    public static Bitmap bitmapFromBytes(byte[] bytes) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDither = false;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
        return image;
    }

    /**
     * Builds a new list of the elements for which predicate.apply is true, in their original
     * order; the input list is not changed, and an empty input gives an empty list.
     */
    public static <T> List<T> filterList(List<T> list, IPredicate<T> predicate){
        List<T> filteredList = new ArrayList<>();
        for (T t : list) {
            if (predicate.apply(t)) {
                filteredList.add(t);
            }
        }
        return filteredList;
    }

    /**
     * Converts Payment data from Samsung Pay into a JSON to send to the server
     *
     * @param billingAddress The {@see CustomSheetPaymentInfo.Address} representing the user's billing address.
     * @param shippingAddress The {@see CustomSheetPaymentInfo.Address} representing the user's shipping address.
     * @return A JSON String formatted with appropriate order params.
     * @throws JSONException if there was any problem creating the JSON object.
     */
    public static String samsungPayOrderParams(CustomSheetPaymentInfo.Address billingAddress, CustomSheetPaymentInfo.Address shippingAddress, String stripeToken) throws JSONException {
        JSONObject orderParams = paramsFromAddress(billingAddress, shippingAddress);

        // Extends the address-only structure of the two-argument overload with a payment method
        // and token. When TomoService's isTestingSamsungPay flag is set, the supplied token is
        // ignored and a fixed test value is sent in its place.
        orderParams.put("payment_method", "samsung_pay");

        if (TomoService.getInstance().isTestingSamsungPay) {
            orderParams.put("stripeToken", "TEST_GATEWAY_TOKEN");
        } else {
            orderParams.put("stripeToken", stripeToken);
        }

        String orderParamsString = orderParams.toString();
        return orderParamsString;
    }

    /**
     * Converts Payment data from Samsung Pay into a JSON to send to the server, but
     * without a Token. This is used in the cart to create the order with the right address....
     * etc. and parameters.
     *
     * @param billingAddress The {@see CustomSheetPaymentInfo.Address} representing the user's billing address.
     * @param shippingAddress The {@see CustomSheetPaymentInfo.Address} representing the user's shipping address.
     * @return A JSON String formatted with appropriate order params.
     * @throws JSONException if there was any problem creating the JSON object.
     */
    public static String samsungPayOrderParams(CustomSheetPaymentInfo.Address billingAddress, CustomSheetPaymentInfo.Address shippingAddress) throws JSONException {
        JSONObject orderParams = paramsFromAddress(billingAddress, shippingAddress);
        String orderParamsString = orderParams.toString();
        return orderParamsString;
    }

    /**
     * A common method shared between {@link #samsungPayOrderParams(CustomSheetPaymentInfo.Address, CustomSheetPaymentInfo.Address, String)}
     * and {@link #samsungPayOrderParams(CustomSheetPaymentInfo.Address, CustomSheetPaymentInfo.Address)}
     */
    private static JSONObject paramsFromAddress(CustomSheetPaymentInfo.Address billingAddress, CustomSheetPaymentInfo.Address shippingAddress) throws JSONException {
        // Nests three objects: customer holds the billing name, credit_card.billing_address and
        // custom_fields, where custom_fields carries the shipping details. Both addresses'
        // three-letter country codes are converted to two-letter codes before they are stored.
        JSONObject orderParams = new JSONObject();

        JSONObject customerJSON = new JSONObject();

        JSONObject customFieldsJSON = new JSONObject();

        // The billing name goes through getFirstLastNamePair, so middle names are dropped: "Mary
        // Ann Smith" becomes "Mary" and "Smith".
        Pair<String, String> firstLastNamePair = getFirstLastNamePair(billingAddress.getAddressee());
        customerJSON.put("first_name", firstLastNamePair.first);
        customerJSON.put("last_name", firstLastNamePair.second);

        JSONObject creditCardJSON = new JSONObject();
        JSONObject billingAddressJSON = new JSONObject();
        billingAddressJSON.put("street_address", billingAddress.getAddressLine1());
        billingAddressJSON.put("locality", billingAddress.getCity());
        billingAddressJSON.put("region", billingAddress.getState());
        billingAddressJSON.put("postal_code", billingAddress.getPostalCode());
        billingAddressJSON.put("country_code_alpha2", iso3CountryCodeToIso2CountryCode(billingAddress.getCountryCode()));
        creditCardJSON.put("billing_address", billingAddressJSON);
        customerJSON.put("credit_card", creditCardJSON);

        if (shippingAddress != null) {
            String fullShippingName = shippingAddress.getAddressee();
            // The shipping name is split differently: the first token becomes first_name and the
            // remaining tokens are rejoined with single spaces as last_name, so "Mary Ann Smith"
            // gives "Mary" and "Ann Smith". The ArrayList copy is needed because the list from
            // Arrays.asList is fixed-size and remove(0) on it would throw.
            ArrayList<String> fullShippingNameList = new ArrayList<String>(Arrays.asList(fullShippingName.split(" ")));
            String firstName = fullShippingNameList.size() > 0 ? fullShippingNameList.remove(0) : "";
            customFieldsJSON.put("first_name", firstName);
            String lastName = fullShippingNameList.size() >= 1 ? TextUtils.join(" ", fullShippingNameList.toArray()) : "";
            customFieldsJSON.put("last_name", lastName);
        }

        customFieldsJSON.put("address1", shippingAddress.getAddressLine1());
        customFieldsJSON.put("city", shippingAddress.getCity());
        String country = iso3CountryCodeToIso2CountryCode(shippingAddress.getCountryCode());
        customFieldsJSON.put("country", country);
        customFieldsJSON.put("state", shippingAddress.getState());
        customFieldsJSON.put("phone", shippingAddress.getPhoneNumber());
        customFieldsJSON.put("zip", shippingAddress.getPostalCode());
        // Sent as the string "0", since the billing address travels separately in the credit_card
        // block.
        customFieldsJSON.put("billing_same_as_shipping", "0");

        Log.d("samsung_pay", "country: " + country);

        customerJSON.put("custom_fields", customFieldsJSON);

        orderParams.put("customer", customerJSON);

        // All four order builders in this class attach the same device identifier from
        // RiskifiedUtils under riskified_guid.
        orderParams.put("riskified_guid", RiskifiedUtils.getANDROID_ID());

        return orderParams;
    }

    /**
     * Parses the text as a double and formats it with exactly two fraction digits, so "7" gives
     * "7.00" and unparsable text gives "0.00". DecimalFormat built from a pattern uses the default
     * locale's symbols, so the decimal separator can be a comma.
     */
    public static String formatAmount(String amountEditText) {
        DecimalFormat df = new DecimalFormat("0.00");

        String formatted = "";

        if (amountEditText == "") {
            return "0.00";
        }

        Log.d("samsung", "formatted amount");
        try {
            double d = Double.parseDouble(amountEditText);

            formatted = df.format(d);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "0.00";
        }
        return formatted;
    }

    /**
     * Reads a string from the app's own manifest meta-data bundle. It returns Bundle.getString's
     * result, which is null when the key is absent or not a string. It returns "" when the lookup
     * throws, for example when the app declares no meta-data and the bundle is null.
     */
    public static String getMetaData(Context context, String key) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo app = null;
        String metaString = "";
        try {
            app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            metaString = bundle.getString(key);
        } catch (Exception e) {
            Log.d(packageName, e.getMessage());
        }
        return metaString;
    }

    /**
     * Builds the payload before payment: the customer name comes from the billing address, and
     * there is no credit_card block, stripeToken or payment_method. Shipping first and last names
     * are the first two space-separated tokens, so "Mary Ann Smith" gives "Mary" and "Ann".
     * Country codes are stored as the wallet supplies them.
     */
    public static String googleMaskedWalletOrderParameters(MaskedWallet maskedWallet) throws JSONException {
        UserAddress billingAddress = maskedWallet.getBuyerBillingAddress();

        JSONObject orderParams = new JSONObject();

        JSONObject customerJSON = new JSONObject();

        Pair<String, String> firstLastNamePair = getFirstLastNamePair(billingAddress.getName());
        customerJSON.put("first_name", firstLastNamePair.first);
        customerJSON.put("last_name", firstLastNamePair.second);

        UserAddress shippingAddress = maskedWallet.getBuyerShippingAddress();

        JSONObject customFieldsJSON = new JSONObject();
        String[] fullShippingNameList = shippingAddress.getName().split(" ");
        String firstName = fullShippingNameList.length > 0 ? fullShippingNameList[0] : "";
        customFieldsJSON.put("first_name", firstName);
        String lastName = fullShippingNameList.length > 1 ? fullShippingNameList[1] : "";
        customFieldsJSON.put("last_name", lastName);
        customFieldsJSON.put("address1", shippingAddress.getAddress1());
        customFieldsJSON.put("city", shippingAddress.getLocality());
        customFieldsJSON.put("country", shippingAddress.getCountryCode());
        customFieldsJSON.put("state", shippingAddress.getAdministrativeArea());
        customFieldsJSON.put("zip", shippingAddress.getPostalCode());
        customFieldsJSON.put("phone", shippingAddress.getPhoneNumber());
        customFieldsJSON.put("billing_same_as_shipping", "0");

        customerJSON.put("custom_fields", customFieldsJSON);

        orderParams.put("customer", customerJSON);

        orderParams.put("riskified_guid", RiskifiedUtils.getANDROID_ID());

        String orderParamsString = orderParams.toString();
        return orderParamsString;
    }

    /**
     * Same shipping and name handling as the masked-wallet builder. It adds the billing address
     * under credit_card, the supplied Stripe token and payment_method "android_pay".
     */
    public static String googleFullWalletOrderParameters(String stripeToken, FullWallet fullWallet) throws JSONException {
        UserAddress billingAddress = fullWallet.getBuyerBillingAddress();

        JSONObject orderParams = new JSONObject();

        JSONObject customerJSON = new JSONObject();

        Pair<String, String> firstLastNamePair = getFirstLastNamePair(billingAddress.getName());
        customerJSON.put("first_name", firstLastNamePair.first);
        customerJSON.put("last_name", firstLastNamePair.second);

        JSONObject creditCardJSON = new JSONObject();
        JSONObject billingAddressJSON = new JSONObject();
        billingAddressJSON.put("street_address", billingAddress.getAddress1());
        billingAddressJSON.put("locality", billingAddress.getLocality());
        billingAddressJSON.put("region", billingAddress.getAdministrativeArea());
        billingAddressJSON.put("postal_code", billingAddress.getPostalCode());
        // The wallet's country code is stored without conversion, unlike the Samsung Pay path,
        // which maps three-letter codes to two-letter ones.
        billingAddressJSON.put("country_code_alpha2", billingAddress.getCountryCode());
        creditCardJSON.put("billing_address", billingAddressJSON);
        customerJSON.put("credit_card", creditCardJSON);

        UserAddress shippingAddress = fullWallet.getBuyerShippingAddress();

        JSONObject customFieldsJSON = new JSONObject();
        String[] fullShippingNameList = shippingAddress.getName().split(" ");
        String firstName = fullShippingNameList.length > 0 ? fullShippingNameList[0] : "";
        customFieldsJSON.put("first_name", firstName);
        String lastName = fullShippingNameList.length > 1 ? fullShippingNameList[1] : "";
        customFieldsJSON.put("last_name", lastName);
        customFieldsJSON.put("address1", shippingAddress.getAddress1());
        customFieldsJSON.put("city", shippingAddress.getLocality());
        customFieldsJSON.put("country", shippingAddress.getCountryCode());
        customFieldsJSON.put("state", shippingAddress.getAdministrativeArea());
        customFieldsJSON.put("zip", shippingAddress.getPostalCode());
        customFieldsJSON.put("phone", shippingAddress.getPhoneNumber());
        customFieldsJSON.put("billing_same_as_shipping", "0");

        customerJSON.put("custom_fields", customFieldsJSON);

        orderParams.put("customer", customerJSON);

        orderParams.put("stripeToken", stripeToken);

        orderParams.put("payment_method", "android_pay");

        orderParams.put("riskified_guid", RiskifiedUtils.getANDROID_ID());

        String orderParamsString = orderParams.toString();
        return orderParamsString;
    }

    public static String googlePayOrderParameters(Intent data) throws JSONException {

        // The PaymentData is read from the result Intent and its JSON is parsed twice, once for
        // paymentMethodData and once for shippingAddress. A missing key in either throws
        // JSONException.
        String rawPaymentData = PaymentData.getFromIntent(data).toJson();

        JSONObject mPaymentMethodData = new JSONObject(rawPaymentData).getJSONObject("paymentMethodData");

        JSONObject mShippingAddress = new JSONObject(rawPaymentData).getJSONObject("shippingAddress");

        // The tokenization payload is parsed into a Stripe Token. The billing address fields are
        // then taken from that token's card rather than from the Google Pay JSON.
        Token token = Token.fromString(mPaymentMethodData.getJSONObject("tokenizationData").getString("token"));
        Card billingCard = token.getCard();

        JSONObject orderParams = new JSONObject();

        JSONObject customerJSON = new JSONObject();
        JSONObject creditCardJSON = new JSONObject();
        JSONObject billingAddressJSON = new JSONObject();

        // Both the customer name and the custom_fields name come from the shipping name, using
        // tokens 0 and 1, so "Mary Ann Smith" gives "Mary" and "Ann" in both places.
        String[] names = mShippingAddress.getString("name").split(" ");
        String firstName = names.length > 0 ? names[0] : "";
        customerJSON.put("first_name", firstName);
        String lastName = names.length > 1 ? names[1] : "";
        customerJSON.put("last_name", lastName);
        billingAddressJSON.put("street_address", billingCard.getAddressLine1());
        billingAddressJSON.put("locality", billingCard.getAddressCity());
        billingAddressJSON.put("region", billingCard.getAddressState());
        billingAddressJSON.put("postal_code", billingCard.getAddressZip());
        billingAddressJSON.put("country_code_alpha2", billingCard.getAddressCountry());
        creditCardJSON.put("billing_address", billingAddressJSON);
        customerJSON.put("credit_card", creditCardJSON);

        JSONObject customFieldsJSON = new JSONObject();
        String[] fullShippingNameList = mShippingAddress.getString("name").split(" ");
        String firstNameShipping = fullShippingNameList.length > 0 ? fullShippingNameList[0] : "";
        customFieldsJSON.put("first_name", firstNameShipping);
        String lastNameShipping = fullShippingNameList.length > 1 ? fullShippingNameList[1] : "";
        customFieldsJSON.put("last_name", lastNameShipping);
        customFieldsJSON.put("address1", mShippingAddress.getString("address1"));
        // Reading address2 with getString means a payload without that key throws JSONException
        // instead of yielding an empty value.
        customFieldsJSON.put("address2", mShippingAddress.getString("address2"));
        customFieldsJSON.put("city", mShippingAddress.getString("locality"));
        customFieldsJSON.put("country", mShippingAddress.getString("countryCode"));
        customFieldsJSON.put("state", mShippingAddress.getString("administrativeArea"));
        customFieldsJSON.put("zip", mShippingAddress.getString("postalCode"));
        customFieldsJSON.put("phone", mShippingAddress.getString("phoneNumber"));
        customFieldsJSON.put("billing_same_as_shipping", "0");

        customerJSON.put("custom_fields", customFieldsJSON);

        orderParams.put("customer", customerJSON);

        // Only the token id is sent, not the parsed token's card data.
        orderParams.put("stripeToken", token.getId());

        orderParams.put("payment_method", "android_pay");

        orderParams.put("riskified_guid", RiskifiedUtils.getANDROID_ID());

        String orderParamsString = orderParams.toString();
        return orderParamsString;
    }

    /**
     * Splits on single spaces and keeps the first and the last token, so "Mary Ann Smith" gives
     * ("Mary", "Smith") and "Cher" gives ("Cher", ""). An empty string splits into one empty
     * element and gives ("", "").
     */
    public static Pair<String, String> getFirstLastNamePair(String name) {
        String[] firstLastNameList = name.split(" ");
        String firstLastNameFirstName = firstLastNameList.length > 0 ? firstLastNameList[0] : "";
        String firstLastNameLastName = firstLastNameList.length > 1 ? firstLastNameList[firstLastNameList.length - 1] : "";
        Pair<String, String> firstLastNamePair = new Pair<>(firstLastNameFirstName, firstLastNameLastName);
        return firstLastNamePair;
    }

    public static String convertISO3;

    /**
     * Maps each upper-case three-letter country code to a Locale whose getCountry() is the
     * matching two-letter code; the map is replaced on every initCountryCodeMapping call.
     */
    private static Map<String, Locale> localeMap;

    /**
     * Builds one entry per country from Locale.getISOCountries, keyed by that locale's ISO3 code;
     * for example "US" is stored under "USA".
     */
    private static void initCountryCodeMapping() {
        String[] countries = Locale.getISOCountries();

        Utils.localeMap = new HashMap<>(countries.length);
        for (String country : countries) {
            Locale locale = new Locale("", country);
            Utils.localeMap.put(locale.getISO3Country().toUpperCase(), locale);
        }
    }

    /**
     * Rebuilds the map and then looks the code up. The key is not upper-cased here, so it must
     * already match the stored upper-case form: "USA" gives "US".
     */
    private static String iso3CountryCodeToIso2CountryCode(String iso3CountryCode) {
        initCountryCodeMapping();
        Locale locale = localeMap.get(iso3CountryCode);
        return locale.getCountry();
    }

    /**
     * Uses the system display metrics rather than a particular context's; at density 2.0, 16dp
     * gives 32px.
     */
    public static Float dpToPx(Float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Finds every case-insensitive occurrence of the term and gives each one a fixed background
     * colour span. The TextView's text is replaced by a lower-cased copy carrying those spans.
     */
    public static void setHighLightedText(TextView tv, String textToHighlight, Context context) {

        String tvt = tv.getText().toString().toLowerCase();
        String ttHighlight = textToHighlight.toLowerCase();
        int ofe = tvt.indexOf(ttHighlight, 0);
        Spannable wordToSpan = new SpannableString(tv.getText().toString().toLowerCase());
        // The search resumes one character after each match start, so overlapping matches are
        // found. For "Red bread" and "re", matches start at 0 and 5, and the next search from 6
        // returns -1, which stops the loop.
        for (int ofs = 0; ofs < tvt.length() && ofe != -1; ofs = ofe + 1) {
            ofe = tvt.indexOf(textToHighlight.toLowerCase(), ofs);
            if (ofe == -1)
                break;
            else {
                // The span length comes from the original term's length, which equals its
                // lower-cased length for most text.
                wordToSpan.setSpan(new BackgroundColorSpan(0xFFDFF2FF), ofe, ofe + textToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(wordToSpan, TextView.BufferType.SPANNABLE);
                int colorCode = tv.getCurrentTextColor();
                // After each match, night mode forces black text; otherwise the text colour read
                // just before is set again.
                int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES && wordToSpan.length() > 0) {
                    tv.setTextColor(context.getResources().getColor(R.color.black));
                } else
                    tv.setTextColor(colorCode);
            }
        }
    }

    /**
     * Works exactly like setHighLightedText but upper-cases both strings, so the product text is
     * shown in capitals with the matches highlighted.
     */
    public static void setHighLightedTextForProduct(TextView tv, String textToHighlight, Context context) {

        String tvt = tv.getText().toString().toUpperCase();
        String ttHighlight = textToHighlight.toUpperCase();
        int ofe = tvt.indexOf(ttHighlight, 0);
        Spannable wordToSpan = new SpannableString(tv.getText().toString().toUpperCase());
        for (int ofs = 0; ofs < tvt.length() && ofe != -1; ofs = ofe + 1) {
            ofe = tvt.indexOf(textToHighlight.toUpperCase(), ofs);
            if (ofe == -1)
                break;
            else {
                wordToSpan.setSpan(new BackgroundColorSpan(0xFFDFF2FF), ofe, ofe + textToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(wordToSpan, TextView.BufferType.SPANNABLE);
                int colorCode = tv.getCurrentTextColor();
                int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES && wordToSpan.length() > 0) {
                    tv.setTextColor(context.getResources().getColor(R.color.black));
                } else
                    tv.setTextColor(colorCode);
            }
        }
    }
}
