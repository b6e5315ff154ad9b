/*
 * Client for the shop server's JSON API. Each public method turns its arguments into a URL under
 * getBaseUrl() and, for POSTs, a JSON body, then starts a task through get, post or fire, which
 * are the only places requests begin. The helpers url, encode, query, withQuery and json build
 * those parts. The shared state is the eager singleton, a Samsung Pay flag that
 * setSamsungPayEnabled must raise before samsungPayEnabled can return true, and per-activity
 * Google API clients that initGoogleApi stores and googleApiClient hands out once.
 */
package com.obtetix.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.gson.Gson;
import com.obtetix.BuildConfig;
import com.obtetix.Favoritable;
import com.obtetix.algolia.SaleList;
import com.obtetix.model.AbTest;
import com.obtetix.model.AccountDetails;
import com.obtetix.model.Address;
import com.obtetix.model.BillingMethod;
import com.obtetix.model.BillingMethodsWrapper;
import com.obtetix.model.Brand;
import com.obtetix.model.BrowseMenu;
import com.obtetix.model.CartToken;
import com.obtetix.model.ExtendPlansResponse;
import com.obtetix.model.Favorites;
import com.obtetix.model.Order;
import com.obtetix.model.OrderItem;
import com.obtetix.model.Orders;
import com.obtetix.model.Product;
import com.obtetix.model.RecentlyViewedProducts;
import com.obtetix.model.Sale;
import com.obtetix.model.Sales;
import com.obtetix.model.Settings;
import com.obtetix.model.ShippingAddresses;
import com.obtetix.model.Showroom;
import com.obtetix.model.Store;
import com.obtetix.model.Stores;
import com.obtetix.model.SupportMessage;
import com.obtetix.model.Token;
import com.obtetix.model.UserSession;
import com.obtetix.notifications.Model.NotificationRequest;
import com.obtetix.notifications.Model.NotificationResponse;
import com.obtetix.SupportMenus;
import com.obtetix.util.network.GetTask;
import com.obtetix.util.network.NetworkTask;
import com.obtetix.util.network.PostTask;
import com.obtetix.util.riskified.RiskifiedUtils;
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The shop's API client. Each call builds its request and hands it to a GetTask or PostTask with
 * the model class and the JSON root key its answer is read from; answers reach the Responder on
 * the main thread.
 */
public class TomoService {

    /**
     * Compared against "samsung" by isSamsung, which gates the reward-credit alert.
     */
    public static final String APP_FLAVOR = BuildConfig.FLAVOR;

    /**
     * The one setting for where the shop's server is: the system property obtetix.base_url, else
     * the shop server on this machine.
     */
    public static final String BASE_URL_PROPERTY = "obtetix.base_url";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    /** False: the app talks to the replacement of the shop's server, not to production. */
    public static final boolean isProduction = false;
    public static final boolean isTestingAndroidPay = false;
    public static final boolean isTestingSamsungPay = false;

    /**
     * Created when the class loads; getInstance returns this same object, and the private
     * constructor prevents any other.
     */
    public static final TomoService instance = new TomoService();

    /** The value of the "special" tracking cookie that an install starts with. */
    public final String inviteSpecial = "android-app";

    /**
     * Nothing in this class ever sets it back to false, so once raised it stays raised for the
     * life of the process.
     */
    private boolean samsungPayAvailable = false;
    /**
     * Weak keys let an entry disappear once its activity is garbage collected, so a finished
     * activity is not kept alive through this map's keys.
     */
    private final Map<Activity, GoogleApiClient> googleApiClients = new WeakHashMap<>();

    private TomoService() {
    }

    public static TomoService getInstance() {
        return instance;
    }

    public static boolean isSamsung() {
        return "samsung".equals(APP_FLAVOR);
    }

    public String getBaseUrl() {
        String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    /** The scheme, host and port of the base URL, under which cookies are kept. */
    public String getDomain() {
        Uri base = Uri.parse(getBaseUrl());
        return base.getScheme() + "://" + base.getEncodedAuthority();
    }

    /**
     * Maps a link of the shop's site onto the server: its path with the suffix (".json" for the
     * API, "" for a page), then its query. For example /sales/lamps?open=1 with ".json" gives
     * BASE/sales/lamps.json?open=1.
     */
    public String formatDeeplinkURLString(Uri uri, String suffix) {
        // A null path, as an opaque URI gives, becomes empty, so the result is just the base URL
        // plus the suffix. Path and query stay in their encoded form, so they are not encoded a
        // second time.
        String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        // Every leading and trailing slash is stripped, so the base URL's own slash is the only
        // separator: "/stores/x/" becomes "stores/x".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String query = uri.getEncodedQuery();
        return getBaseUrl() + path + suffix + (query == null ? "" : "?" + query);
    }

    /**
     * The key is picked by the isProduction constant, so with it false the test key is always
     * returned.
     */
    public String getStripePublishableKey() {
        return isProduction ? "pk_live_obtetix" : "pk_test_obtetix";
    }

    //// requests

    private String url(String path) {
        // The path is appended raw, so callers encode any user-supplied segment themselves, as
        // fetchSaleById and fetchBrandStore do.
        return getBaseUrl() + path;
    }

    private static String encode(Object value) {
        try {
            // String.valueOf turns null into the text "null". Form encoding turns spaces into "+":
            // "red oak" becomes "red+oak".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch only rethrows the checked exception as
            // an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null map gives an empty string. Entries with null values are skipped, and the pairs follow
     * the map's iteration order: {color: "red oak", size: null} gives "color=red+oak".
     */
    private static String query(Map<?, ?> params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                if (entry.getValue() == null) continue;
                query.append(query.length() == 0 ? "" : "&").append(encode(entry.getKey())).append("=").append(encode(entry.getValue()));
            }
        }
        return query.toString();
    }

    /**
     * An empty query leaves the URL untouched. Otherwise the joiner depends on whether a "?" is
     * already present: "x.json?page=2" plus "sort=new" gives "x.json?page=2&sort=new".
     */
    private static String withQuery(String url, String query) {
        if (query.isEmpty()) return url;
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private void get(Responder responder, Class clazz, String rootKey, String url) {
        // Each request builds a new task that is told the class to parse and the root key to read
        // it from; a null root key parses the whole answer.
        new GetTask(responder, clazz, rootKey).execute(url);
    }

    private void post(Responder responder, Class clazz, String rootKey, String url, Object body) {
        // A null body is sent as "{}", so the server always receives a JSON object. Bodies go out
        // as toString(), so both JSONObjects and ready-made strings work.
        new PostTask(responder, clazz, rootKey).execute(url, body == null ? "{}" : body.toString());
    }

    /** A POST whose answer carries nothing to read: success is a plain TomoResponse. */
    private void fire(Responder responder, String url, Object body) {
        // The class and root key are null because nothing is parsed from the answer; the extra
        // true flag marks the request for PostTask.
        new PostTask(responder, null, null, true).execute(url, body == null ? "{}" : body.toString());
    }

    /**
     * Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException, and a
     * non-String key throws ClassCastException. A null value is stored as JSONObject.NULL, because
     * org.json's put with null would drop the key: json("a", 1, "b", null) gives {"a":1,"b":null}.
     */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    //// start-up

    public void getSettings(Responder<HashMap<String, String>> responder, HashMap<String, String> settingNameHashes) {
        // The caller's map is sent under "settings", and the answer is read back from the same
        // root key into a HashMap.
        post(responder, HashMap.class, "settings", url("settings.json"), json("settings", new JSONObject(settingNameHashes)));
    }

    public void addMobileDevice(Responder responder) {
        // Identifiers are read from preferences at call time; any that are still missing go out as
        // JSON null through json.
        Context context = TomoApplication.getAppContext();
        fire(responder, url("mobile_devices.json"), json(
                "device_id", SharedPreferencesUtils.getUniqueIdentifier(context),
                "advertising_id", SharedPreferencesUtils.getAdvertisingId(context),
                "registration_id", SharedPreferencesUtils.getCloudMessagingRegistrationId(context),
                "platform", NetworkTask.getUserAgent()));
    }

    public void getDeviceID(Responder<CartToken> responder) {
        // The body is the default "{}", and the CartToken is parsed from the top level of the
        // answer.
        post(responder, CartToken.class, null, url("cart_tokens.json"), null);
    }

    public void getTestBucket(Responder<AbTest> responder, String testName) {
        get(responder, AbTest.class, "ab_test", url("ab_tests/" + encode(testName) + ".json"));
    }

    /**
     * This differs from postNotificationOpened by its endpoint and by also sending the
     * registration id.
     */
    public void recordPushOpen(Responder responder, String campaignId, String campaignLaunchId, String registrationId) {
        fire(responder, url("push_notifications/opened.json"), json(
                "push_notification_campaign_id", campaignId,
                "push_notification_campaign_launch_id", campaignLaunchId,
                "registration_id", registrationId));
    }

    /**
     * Samsung builds tell the buyer about reward credits once Samsung Pay is set up; other builds
     * show nothing.
     */
    public void showRewardCreditAlert(Activity activity) {
        // The checks run in order and any failure shows nothing. samsungPayEnabled also needs
        // setSamsungPayEnabled to have been called earlier in this process.
        if (activity == null || !isSamsung() || !samsungPayEnabled(activity)
                || !Settings.getBoolean(Settings.SAMSUNG_REWARD_ACTIVE, activity)) {
            return;
        }
        // The message comes from Settings as HTML and is rendered by Html.fromHtml. The button has
        // no listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Reward Dollars")
                .setMessage(Html.fromHtml(Settings.getString(Settings.SAMSUNG_REWARD_COPY, activity)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void setSamsungPayEnabled() {
        samsungPayAvailable = true;
    }

    public boolean samsungPayEnabled(Context context) {
        // Both conditions must hold: the in-process flag and the SAMSUNG_PAY_ENABLED setting.
        return samsungPayAvailable && Settings.getBoolean(Settings.SAMSUNG_PAY_ENABLED, context);
    }

    public void initGoogleApi(Activity activity) {
        GoogleApiClient client = GoogleApiManager.buildGoogleApiClient(activity);
        // connect() starts the connection asynchronously, so the stored client may not be
        // connected yet when googleApiClient hands it out.
        client.connect();
        googleApiClients.put(activity, client);
    }

    public GoogleApiClient googleApiClient(Activity activity) {
        // Removing hands the client over exactly once: a second call for the same activity returns
        // null until initGoogleApi runs again.
        return googleApiClients.remove(activity);
    }

    //// sales, products, stores

    public void fetchSales(Responder<Sales> responder) {
        get(responder, Sales.class, null, url("sales.json"));
    }

    /**
     * The given URL is used exactly as passed, without the base URL; the same holds for the other
     * overloads that take a full URL.
     */
    public void fetchSales(Responder<Sales> responder, String salesUrl) {
        get(responder, Sales.class, null, salesUrl);
    }

    public void fetchHotSales(Responder<SaleList> responder) {
        get(responder, SaleList.class, null, url("sales/hot.json"));
    }

    public void fetchShowroom(Responder<Showroom> responder) {
        get(responder, Showroom.class, null, url("iconic.json"));
    }

    public void fetchSaleById(Responder<Sale> responder, String saleId) {
        get(responder, Sale.class, "sale", url("sales/by_id/" + encode(saleId) + ".json"));
    }

    public void fetchSale(Responder<Sale> responder, String saleUrl) {
        get(responder, Sale.class, "sale", saleUrl);
    }

    public void fetchSale(Responder<Sale> responder, Sale sale) {
        // Only sale.id is used, by way of its string form.
        fetchSaleById(responder, String.valueOf(sale.id));
    }

    public void fetchProduct(Responder<Product> responder, String productUrl) {
        get(responder, Product.class, "product", productUrl);
    }

    /** The whole product (details, photos, variations) behind a product of a sale's list. */
    public void fetchProduct(Responder<Product> responder, Product product, boolean full) {
        get(responder, Product.class, "product", withQuery(url("products/" + product.id + ".json"), full ? "full=1" : ""));
    }

    public void fetchProductById(Responder<Product> responder, Product product) {
        get(responder, Product.class, "product", url("products/" + product.id + ".json"));
    }

    public void addRecentlyViewed(List<Product> products, Responder responder) {
        // The ids go out in list order, and an empty list sends an empty array.
        fire(responder, url("recently_viewed.json"), json("product_ids", productIds(products)));
    }

    public void getExtendPlanProductOffers(String productVariationId, Responder<ExtendPlansResponse> responder) {
        get(responder, ExtendPlansResponse.class, null, url("extend/offers.json?product_variation_id=" + encode(productVariationId)));
    }

    public void toggleFavoriteProduct(int variationId, Responder<Boolean> responder) {
        // Brands and product variations share one toggle endpoint and differ only in
        // favoritable_type. The Boolean answer is read from "favorited".
        post(responder, Boolean.class, "favorited", url("favorites/toggle.json"),
                json("favoritable_type", "ProductVariation", "favoritable_id", variationId));
    }

    public void toggleFavoriteBrand(int brandId, Responder<Boolean> responder) {
        post(responder, Boolean.class, "favorited", url("favorites/toggle.json"),
                json("favoritable_type", "Brand", "favoritable_id", brandId));
    }

    public void fetchBrowseMenu(Responder<BrowseMenu> responder) {
        get(responder, BrowseMenu.class, null, url("browse_menu.json"));
    }

    /** The stores come back to the responder; the Stores handed in is the caller's empty holder. */
    public void fetchStores(Responder<Stores> responder, Stores stores) {
        get(responder, Stores.class, null, url("stores.json"));
    }

    public void fetchStore(Responder<Store> responder, String storeUrl) {
        get(responder, Store.class, "store", storeUrl);
    }

    public void fetchStore(Responder<Store> responder, Store store, int page, HashMap params) {
        String query = query(params);
        // A store made from a name and URL only has no id: it is fetched by its URL.
        String storeUrl = store.id != 0 ? url("stores/by_id/" + store.id + ".json") : formatDeeplinkURLString(Uri.parse(store.url), ".json");
        get(responder, Store.class, "store", withQuery(withQuery(storeUrl, "page=" + page), query));
    }

    public void fetchStoreWithID(Responder<Store> responder, String storeId) {
        get(responder, Store.class, "store", url("stores/by_id/" + encode(storeId) + ".json"));
    }

    public void fetchStoreWithID(Responder<Store> responder, int storeId) {
        fetchStoreWithID(responder, String.valueOf(storeId));
    }

    /**
     * The path is inserted without encoding, so it may span several segments but must already be
     * URL-safe.
     */
    public void fetchStoreWithPath(Responder<Store> responder, String path) {
        get(responder, Store.class, "store", url("stores/" + path + ".json"));
    }

    public void fetchHolidayStore(Responder<Store> responder) {
        get(responder, Store.class, "store", url("sales/holiday.json"));
    }

    /**
     * The brand name is encoded as a single segment. The page is already in the URL, so withQuery
     * joins params with "&".
     */
    public void fetchBrandStore(Responder<Store> responder, String brandName, int page, HashMap params) {
        get(responder, Store.class, "store", withQuery(url("brands/" + encode(brandName) + ".json?page=" + page), query(params)));
    }

    public void fetchFacets(Responder<Store> responder, Store store, int page, HashMap params) {
        get(responder, Store.class, "store", withQuery(url("stores/by_id/" + store.id + "/facets.json?page=" + page), query(params)));
    }
    //// cart and checkout

    public void fetchOrder(Responder<Order> responder) {
        get(responder, Order.class, null, url("cart.json"));
    }

    /** With renew, the server reserves the cart's items again and restarts its expiry. */
    public void fetchOrder(Responder<Order> responder, boolean renew) {
        get(responder, Order.class, null, url(renew ? "cart.json?renew=1" : "cart.json"));
    }

    public void cartShow(Responder<Order> responder) {
        fetchOrder(responder);
    }

    /** The cart priced for the addresses a Google Wallet masked wallet gives. */
    public void fetchOrder(MaskedWallet maskedWallet, Responder<Order> responder) {
        try {
            // When Utils cannot build the parameters, failure is called right away on the caller's
            // thread and no request is sent; the other wallet and Pay methods follow the same
            // pattern.
            post(responder, Order.class, null, url("cart/price.json"), Utils.googleMaskedWalletOrderParameters(maskedWallet));
        } catch (JSONException e) {
            responder.failure(e.getMessage());
        }
    }

    /** The cart priced for the addresses of a Google Pay answer. */
    public void fetchOrder(android.content.Intent googlePayData, Responder<Order> responder) {
        try {
            post(responder, Order.class, null, url("cart/price.json"), Utils.googlePayOrderParameters(googlePayData));
        } catch (JSONException e) {
            responder.failure(e.getMessage());
        }
    }

    /** The cart priced for the addresses picked on the Samsung Pay sheet. */
    public void fetchOrder(CustomSheetPaymentInfo.Address billingAddress, CustomSheetPaymentInfo.Address shippingAddress, Responder<Order> responder) {
        try {
            post(responder, Order.class, null, url("cart/price.json"), Utils.samsungPayOrderParams(billingAddress, shippingAddress));
        } catch (JSONException e) {
            responder.failure(e.getMessage());
        }
    }

    public void addToCart(Responder responder, int variationId, String extendPlanId) {
        // A null or empty plan id is sent as JSON null, so the item is added without a plan.
        fire(responder, url("cart/items.json"), json("product_variation_id", variationId,
                "extend_plan_id", extendPlanId == null || extendPlanId.isEmpty() ? null : extendPlanId));
    }

    public void restoreCart(Responder responder) {
        fire(responder, url("cart/restore.json"), null);
    }

    public void incrementOrderItemQuantity(OrderItem orderItem, Responder<Order> responder) {
        // Items are addressed by product_variation_id, not by the order item's own id, and the
        // answer is parsed as an Order.
        post(responder, Order.class, null, url("cart/items/" + orderItem.product_variation_id + "/increment.json"), null);
    }

    public void decrementOrderItemQuantity(OrderItem orderItem, Responder<Order> responder) {
        post(responder, Order.class, null, url("cart/items/" + orderItem.product_variation_id + "/decrement.json"), null);
    }

    public void removeOrderItem(OrderItem orderItem, Responder responder) {
        post(responder, Order.class, null, url("cart/items/" + orderItem.product_variation_id + "/remove.json"), null);
    }

    public void manageShippedShield(boolean enabled, Responder responder) {
        fire(responder, url("cart/shipped_shield.json"), json("enabled", enabled));
    }

    public void addGiftMessage(String message, Responder<Order> responder) {
        post(responder, Order.class, null, url("cart/gift_message.json"), json("gift_message", message));
    }

    public void applyCredit(String amount, Responder<Order> responder) {
        post(responder, Order.class, null, url("cart/credit.json"), json("amount", amount));
    }

    public void addBirthday(String birthday, Responder<Order> responder) {
        post(responder, Order.class, null, url("cart/birthday.json"), json("birthday", birthday));
    }

    /**
     * State and country prefer the first element of their pair when the pair is set, and fall back
     * to the plain string otherwise.
     */
    private static JSONObject addressJson(Address address) {
        return json("id", address.id, "first_name", address.first_name, "last_name", address.last_name,
                "address1", address.address1, "address2", address.address2, "city", address.city,
                "state", address.statePair != null ? address.statePair.first : address.state,
                "zip", address.zip,
                "country", address.countryPair != null ? address.countryPair.first : address.country,
                "phone", address.phone);
    }

    public void fetchShippingAddresses(Responder<ShippingAddresses> responder) {
        get(responder, ShippingAddresses.class, null, url("shipping_addresses.json"));
    }

    public void addShippingAddress(Address address, Responder<Order> responder) {
        post(responder, Order.class, null, url("shipping_addresses.json"), json("shipping_address", addressJson(address)));
    }

    public void changeShippingAddress(Address address, Responder<Order> responder) {
        // Only address.id is used; the body is the default "{}".
        post(responder, Order.class, null, url("shipping_addresses/" + address.id + "/default.json"), null);
    }

    public void fetchBillingMethods(Responder<BillingMethodsWrapper> responder) {
        get(responder, BillingMethodsWrapper.class, null, url("billing_methods.json"));
    }

    /** A billing method from ready-made parameters, e.g. a PayPal nonce with its address. */
    public void addBillingMethod(String params, Responder responder) {
        // The string is sent verbatim as the request body, so the caller must pass valid JSON.
        fire(responder, url("billing_methods.json"), params);
    }

    /** A card, by its Stripe token, with its billing address. */
    public void addBillingMethod(Address billingAddress, String stripeToken, Responder<Order> responder) {
        post(responder, Order.class, null, url("billing_methods.json"),
                json("stripeToken", stripeToken, "billing_address", addressJson(billingAddress)));
    }

    public void changeBillingMethod(BillingMethod billingMethod, Responder<Order> responder) {
        post(responder, Order.class, null, url("billing_methods/" + billingMethod.id + "/default.json"), null);
    }

    public void submitFirstTimeCheckoutInformation(String params, Responder<Order> responder) {
        post(responder, Order.class, null, url("checkout/first_time.json"), params);
    }

    public void fetchBraintreeClientToken(Responder<Token> responder) {
        get(responder, Token.class, null, url("braintree/client_token.json"));
    }

    public void placeOrder(Responder<Order> responder) {
        // The ANDROID_ID getter returns null when no context is available, and json sends that as
        // riskified_guid: null.
        post(responder, Order.class, null, url("cart/checkout.json"), json("riskified_guid", RiskifiedUtils.getANDROID_ID()));
    }

    public void placeGooglePayOrder(android.content.Intent googlePayData, Responder<Order> responder) {
        try {
            post(responder, Order.class, null, url("cart/checkout.json"), Utils.googlePayOrderParameters(googlePayData));
        } catch (JSONException e) {
            responder.failure(e.getMessage());
        }
    }

    public void placeSamsungPayOrder(CustomSheetPaymentInfo.Address billingAddress, CustomSheetPaymentInfo.Address shippingAddress, String token, Responder<Order> responder) {
        try {
            post(responder, Order.class, null, url("cart/checkout.json"), Utils.samsungPayOrderParams(billingAddress, shippingAddress, token));
        } catch (JSONException e) {
            responder.failure(e.getMessage());
        }
    }

    public void placeAndroidPayOrder(String token, FullWallet fullWallet, Responder<Order> responder) {
        try {
            post(responder, Order.class, null, url("cart/checkout.json"), Utils.googleFullWalletOrderParameters(token, fullWallet));
        } catch (JSONException e) {
            responder.failure(e.getMessage());
        }
    }

    //// account

    public void loginWithFacebookUser(Responder responder, String params) {
        // The string is the whole body, and the UserSession is parsed from the top level of the
        // answer.
        post(responder, UserSession.class, null, url("sessions/facebook.json"), params);
    }

    public void loginWithApple(JSONObject params, Responder<UserSession> responder) {
        post(responder, UserSession.class, null, url("sessions/apple.json"), params);
    }

    public void fetchAccountDetails(Responder<AccountDetails> responder) {
        get(responder, AccountDetails.class, "account", url("account.json"));
    }

    /**
     * The page number is placed into the URL as-is; no other query parameters are added.
     */
    public void fetchOrders(Responder<Orders> responder, int page) {
        get(responder, Orders.class, null, url("orders.json?page=" + page));
    }

    //// favorites and recently viewed

    public void fetchFavorites(Responder<Favorites> responder, int page) {
        get(responder, Favorites.class, null, url("favorites.json?page=" + page));
    }

    /**
     * Filter and sort are encoded; a null for either becomes the text "null" through encode.
     */
    public void fetchFavorites(String filter, String sort, Responder<Favorites> responder, int page) {
        get(responder, Favorites.class, null, url("favorites.json?filter=" + encode(filter) + "&sort=" + encode(sort) + "&page=" + page));
    }

    public void removeFavorites(List<Favoritable> favorites, Responder responder) {
        JSONArray items = new JSONArray();
        for (Favoritable favorite : favorites) {
            if (favorite instanceof Product) {
                // Products are removed by favorited_variation_id rather than product.id, which
                // matches how toggleFavoriteProduct sends a variation id.
                items.put(json("favoritable_type", "ProductVariation", "favoritable_id", ((Product) favorite).favorited_variation_id));
            } else if (favorite instanceof Brand) {
                // Any Favoritable that is neither a Product nor a Brand is skipped without notice.
                // Everything goes in one request, and an empty list sends "favorites": [].
                items.put(json("favoritable_type", "Brand", "favoritable_id", ((Brand) favorite).getId()));
            }
        }
        fire(responder, url("favorites/remove.json"), json("favorites", items));
    }

    public void fetchRecentlyViewed(Responder<RecentlyViewedProducts> responder, int page) {
        get(responder, RecentlyViewedProducts.class, null, url("recently_viewed.json?page=" + page));
    }

    public void toggleRecentlyViewed(Responder<RecentlyViewedProducts> responder, boolean enrolled) {
        // The flag goes out as a JSON boolean, and the answer is parsed as RecentlyViewedProducts.
        post(responder, RecentlyViewedProducts.class, null, url("recently_viewed/enrollment.json"), json("enrolled", enrolled));
    }

    public void removeRecentlyViewed(List<Product> products, Responder responder) {
        fire(responder, url("recently_viewed/remove.json"), json("product_ids", productIds(products)));
    }

    /**
     * One id per product, in list order; a null list throws a NullPointerException here, before
     * any request is made.
     */
    private static JSONArray productIds(List<Product> products) {
        JSONArray ids = new JSONArray();
        for (Product product : products) {
            ids.put(product.id);
        }
        return ids;
    }

    //// notifications and support

    public void getNotifications(NotificationRequest request, Responder<NotificationResponse> responder) {
        get(responder, NotificationResponse.class, null, url("notifications.json?page=" + request.getPage() + "&per_page=" + request.getPerPage()));
    }

    public void postNotificationOpened(String campaignId, String campaignLaunchId, Responder responder) {
        // The body carries the two campaign ids and, unlike recordPushOpen, no registration id.
        fire(responder, url("notifications/opened.json"), json(
                "push_notification_campaign_id", campaignId, "push_notification_campaign_launch_id", campaignLaunchId));
    }

    public void fetchSupportMenus(Responder<SupportMenus> responder) {
        get(responder, SupportMenus.class, null, url("support/menus.json"));
    }

    public void submitSupportTicket(SupportMessage message, Responder responder) {
        // The body is whatever jsonParams() returns, turned into text by post's toString.
        fire(responder, url("support/tickets.json"), message.jsonParams());
    }

    public void submitProductQuestion(String question, Product product, Responder responder) {
        // The product is identified in the path by product.id; only the question goes in the body.
        fire(responder, url("products/" + product.id + "/questions.json"), json("question", question));
    }
}
