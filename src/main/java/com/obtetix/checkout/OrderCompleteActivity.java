/*
 * Shows the confirmation screen after a purchase. onCreate reads the Order parcel from the
 * launching intent and, only when that extra is present, builds the list, logs a purchase event
 * and schedules a Rokt placement, in that order. The list holds one HeaderItem followed by one
 * ListItem per order item, and HeaderListAdapter picks each row's layout from the row's
 * getViewType. Building the list also marks the order complete through OrderCompleteUpdater and
 * sets up the app-rating prompt. That prompt's dialog is dismissed after the store page opens and
 * again in onDestroy. The action button just closes the screen.
 */
package com.obtetix.checkout;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rokt.roktsdk.Rokt;
import com.obtetix.HeaderListAdapter;
import com.obtetix.ListActionBarActivity;
import com.obtetix.R;
import com.obtetix.model.Address;
import com.obtetix.model.Order;
import com.obtetix.model.OrderItem;
import com.obtetix.util.OrderCompleteUpdater;
import com.obtetix.util.TomoService;
import com.vorlonsoft.android.rate.AppRate;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;


public class OrderCompleteActivity extends ListActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = getListView();
        // A transparent selector keeps tapped rows from highlighting, while taps still reach the
        // click listener that each ListItem sets.
        listView.setSelector(android.R.color.transparent);


        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F5F5F5")));

        Intent intent = getIntent();
        // Without the order extra nothing below runs, so the list gets no adapter and no analytics
        // or Rokt call is made.
        if (intent != null && intent.hasExtra(OrderFragment.ORDER_EXTRA_KEY)) {
            Order order = intent.getParcelableExtra(OrderFragment.ORDER_EXTRA_KEY);
            // The list is built first, so rows appear and the loader is hidden before analytics
            // runs and before Rokt can show the loader again.
            updateOrderCompleteUI(order);
            trackAnalytics(order);
            showRoktWidget(order);

        }
    }

    @Override
    protected void onDestroy() {
        // The rating dialog is dismissed before super.onDestroy so it does not outlive the
        // activity's window.
        dismissAppRateDialog();
        super.onDestroy();
    }

    /**
     * Flattens the order into string attributes and, 500 ms later, asks Rokt to run the named
     * placement with them. Each missing value becomes an empty string, so the map holds no nulls.
     */
    private void showRoktWidget(Order order) {
        if (order != null) {
            Log.d("CC", "Preparing for Rokt!!!");
            List<Map<String, String>> cartItems = new ArrayList<>();
            for (OrderItem orderItem : order.order_items) {
                Map<String, String> map = new HashMap<>();
                // Items with no shipping policy are grouped under "Miscellaneous", so majorCat is
                // always filled.
                if (orderItem.shipping_policy != null) {
                    map.put("majorCat", orderItem.shipping_policy);
                } else {
                    map.put("majorCat", "Miscellaneous");
                }

                map.put("sku", String.valueOf(orderItem.product_variation_sku));
                map.put("quantity", String.valueOf(orderItem.quantity));
                map.put("productName", orderItem.name != null ? orderItem.name : "");
                cartItems.add(map);
            }
            Map<String, String> attributes = new HashMap<>();


            // Each attribute falls back to an empty string when the order, its shipping address or
            // its billing method lacks the value.
            attributes.put("email", order.email != null ? order.email : "");
            attributes.put("firstname", order.shipping_address != null && order.shipping_address.first_name != null ? order.shipping_address.first_name : "");
            attributes.put("confirmationref", order.number != null ? order.number : "");
            attributes.put("amount", order.total != null ? order.total : "");
            attributes.put("paymenttype", (order.billing_method == null || order.billing_method.card_type == null) ? "" : order.billing_method.card_type);
            attributes.put("zipcode", (order.billing_method == null || order.billing_method.postal_code == null) ? "" : order.billing_method.postal_code);
            attributes.put("country", order.shipping_address != null && order.shipping_address.country != null ? order.shipping_address.country : "");
            attributes.put("language", "EN");
            try {
                // The whole cart goes in as one JSON array string, for example
                // [{"majorCat":"Miscellaneous","sku":"42","quantity":"1","productName":"Mug"}],
                // with key order left to HashMap. If Jackson fails, the key is still present with
                // an empty value.
                String cartItemsString = new ObjectMapper().writeValueAsString(cartItems);
                attributes.put("cartItems", cartItemsString);
            } catch (JsonProcessingException e) {
                attributes.put("cartItems", "");
            }

            Log.d("CC", "Rokt instancing!!!");
            // The no-argument Handler binds to the calling thread's looper. Because onCreate calls
            // this, the Runnable runs on the main thread after the delay.
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("CC", "Rokt after delay!!!");
                    // Rokt drives the activity's loading indicator through the callbacks below.
                    // onLoad and onUnload only log.
                    Rokt.INSTANCE.execute("ToMoRoktExperience", attributes, new Rokt.RoktCallback() {


                        @Override
                        public void onLoad() {
                            Log.d("CC", "ROKT Loaded!!!");
                        }

                        @Override
                        public void onUnload(Rokt.UnloadReasons unloadReasons) {
                            Log.d("CC", "ROKT UNLoaded!!! " + unloadReasons.name());
                        }

                        @Override
                        public void onShouldHideLoadingIndicator() {
                            // The show and hide callbacks map onto the blocking loader, so the
                            // screen stays blocked between the two calls.
                            hideBlockingProgressLoader();
                            Log.d("CC", "ROKT Dismissed!!!");
                        }

                        @Override
                        public void onShouldShowLoadingIndicator() {
                            showBlockingProgressLoader();
                            Log.d("CC", "ROKT Called!!!");
                        }
                    });

                }
            }, 500);

        }
    }

    private void updateOrderCompleteUI(Order order) {
        // The order is marked complete in the shared updater before any rows are built.
        OrderCompleteUpdater.INSTANCE.updateOrder(true);
        List<HeaderListAdapter.Item> data = new ArrayList<>();
        // The header must come first. The rows after it keep the order of order_items.
        data.add(new HeaderItem(order));

        for (OrderItem orderItem : order.order_items)
            data.add(new ListItem(orderItem));

        ListView listView = getListView();
        HeaderListAdapter adapter = new HeaderListAdapter(this, 0, data);
        listView.setAdapter(adapter);
        hideBlockingProgressLoader();

        // Rating setup runs each time the list is built, which only happens for a completed order.
        setupRateApp();
    }

    /**
     * Sends a single Firebase PURCHASE event. Any exception, such as a price that
     * Double.parseDouble rejects, drops the whole event, because the catch block discards it.
     */
    private void trackAnalytics(Order order) {
        try {
            Log.d("CC", "Starting Analytics!!!");
            itemsForTracking(order);
            ArrayList<ItemParcelable> itemsArrayList = new ArrayList<>();

            for (OrderItem orderItem : order.order_items) {

                // Each price string is parsed to a double, so "12.50" is sent as 12.5.
                itemsArrayList.add(new ItemParcelable(orderItem.product_variation_id, orderItem.name, Double.parseDouble(orderItem.price), orderItem.quantity, orderItem.product_variation_sku));
            }

            String orderNumber = order.number != null ? order.number : "";
            // A null total is sent as 0.0. The currency is fixed to USD and tax to 0.0.
            double orderTotal = order.total != null ? Double.parseDouble(order.total) : 0.0;

            String orderCurrency = "USD";
            double tax = 0.0;
            double shipping = order.standard_shipping_total;


            Bundle bundle = new Bundle();

            bundle.putString(FirebaseAnalytics.Param.CURRENCY, orderCurrency);
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderNumber);
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, orderTotal);
            bundle.putDouble(FirebaseAnalytics.Param.TAX, tax);
            bundle.putDouble(FirebaseAnalytics.Param.SHIPPING, shipping);
            bundle.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, itemsArrayList);

            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
            Log.d("CC", "Analytics done!!!");

        }catch (Exception ex){
            // Analytics failures are ignored
        }

    }

    private List<JSONObject> partnerProductItems(List<OrderItem> orderItems) {
        List<JSONObject> products = new ArrayList<>();
        try {
            for (OrderItem orderItem : orderItems) {
                JSONObject product = new JSONObject();
                product.put("ProductId", orderItem.product_sale_id);
                product.put("Price", orderItem.price);
                products.add(product);
            }
        } catch (Exception e) {
            Log.i("Partner products", e.getMessage());
        }

        return products;
    }

    private List<JSONObject> itemsForTracking(Order order) {
        List<JSONObject> items = new ArrayList<>();

        try {
            for (OrderItem orderItem : order.order_items) {
                JSONObject parameters = new JSONObject();
                parameters.put("name", orderItem.name);
                parameters.put("price", orderItem.price);
                parameters.put("quantity", orderItem.quantity);
                items.add(parameters);
            }
        } catch (JSONException e) {
            Log.i("Tracking items", e.getMessage());
        }

        return items;
    }

    /**
     * Returns the first wallet payment description, or an empty string when the list is empty.
     * HeaderItem calls it only after checking that the extra exists.
     */
    private String getGoogleWalletBillingString() {
        Intent intent = getIntent();
        ArrayList<String> stringArrayList = intent.getStringArrayListExtra(GoogleWalletReviewActivity.GOOGLE_WALLET_PAYMENT_DESCRIPTIONS_EXTRA);
        return stringArrayList.size() > 0 ? stringArrayList.get(0) : "";
    }

    /**
     * One product row. Because getView may receive a recycled convertView, every field is set on
     * each call so values from an earlier item are overwritten.
     */
    class ListItem implements HeaderListAdapter.Item {
        private final OrderItem orderItem;

        public ListItem(OrderItem orderItem) {
            this.orderItem = orderItem;
        }

        @Override
        public int getViewType() {
            return HeaderListAdapter.RowType.LIST_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (rowView == null)
                rowView = inflater.inflate(R.layout.order_complete_orderitem, null);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.order_complete_imageview);
            // Glide loads the photo into the row's image with a cross-fade and ties the request to
            // the row view's lifecycle.
            Glide.with(rowView).load(orderItem.photo).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);

            TextView nameTextView = (TextView) rowView.findViewById(R.id.order_complete_name);
            // The name is shown upper-cased, or as empty text when it is null.
            nameTextView.setText(orderItem.name != null ? orderItem.name.toUpperCase() : "");

            TextView priceAndQuantityTextView = (TextView) rowView.findViewById(R.id.order_complete_price_quantity_textview);
            // "#.##" keeps at most two decimals and drops trailing zeros: price "12.50", qty 2
            // gives "$12.5 - Qty: 2", and "12.00" gives "$12". A null or empty price shows the
            // quantity alone.
            DecimalFormat numberFormat = new DecimalFormat("#.##");
            String quantityString = (orderItem.price == null || orderItem.price.isEmpty() ? "" : "$" + numberFormat.format(Float.valueOf(orderItem.price)) + " - ") + "Qty: " + orderItem.quantity;
            priceAndQuantityTextView.setText(quantityString);

            TextView estimatedTimeframeTextView = (TextView) rowView.findViewById(R.id.order_complete_estimated_timeframe_textview);
            estimatedTimeframeTextView.setText(orderItem.getShippingTimeframe());

            // A new listener is set on every bind, so a recycled row shares its current item and
            // not the item it was first built for.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share(orderItem);
                }
            });

            return rowView;
        }
    }

    /**
     * Summary row holding the order number, confirmation email, support text, ship-to block and
     * bill-to line.
     */
    class HeaderItem implements HeaderListAdapter.Item {
        private final Order order;

        public HeaderItem(Order order) {
            this.order = order;
        }

        @Override
        public int getViewType() {
            return HeaderListAdapter.RowType.HEADER_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (rowView == null)
                rowView = inflater.inflate(R.layout.order_complete_header, null);

            TextView orderNumberTextView = (TextView) rowView.findViewById(R.id.order_complete_number_textview);
            orderNumberTextView.setText("Your order " + order.number + " has been placed");

            TextView orderEmailTextView = (TextView) rowView.findViewById(R.id.order_complete_email_textview);
            // Html.fromHtml renders the <b> tags as bold spans.
            orderEmailTextView.setText(Html.fromHtml("A confirmation email has been sent to <b>" + order.email + "</b>"));

            TextView orderSupportTextView = (TextView) rowView.findViewById(R.id.order_complete_support_textview);
            orderSupportTextView.setText(Html.fromHtml("If you have any questions call us at <b>1 (555) 010-0100</b> or email us at <b>support@shop.example</b>" +
                    " and we will get back to you within 24 hours.<br><br>You can check on the status of your order at any time in <b>Order History</b>"));

            TextView shipToTextView = (TextView) rowView.findViewById(R.id.order_complete_ship_to_textview);
            Address shippingAddress = order.shipping_address;
            if (shippingAddress != null) {
                // address1 comes first and address2 goes on its own line, and either is skipped
                // when null. For example, "line1" and "line2" give "line1\nline2", while only
                // "line2" gives "\nline2".
                String address = "";
                if (shippingAddress.address1 != null)
                    address += shippingAddress.address1;

                if (shippingAddress.address2 != null)
                    address += "\n" + shippingAddress.address2;

                // The text is laid out as the name line, then the street block, then "city, state
                // zip". Any null field is printed by %s as "null".
                shipToTextView.setText(String.format("%s %s\n%s\n%s, %s %s", shippingAddress.first_name, shippingAddress.last_name, address,
                        shippingAddress.city, shippingAddress.state, shippingAddress.zip));
            } else
                shipToTextView.setText("");

            TextView billToTextView = (TextView) rowView.findViewById(R.id.order_complete_bill_to_textview);
            // The wallet extra takes priority: its icon is shown and the first description is
            // used. Otherwise the line shows the card type and masked number, or stays empty when
            // there is no billing method.
            boolean hasGoogleWalletDescription = getIntent().hasExtra(GoogleWalletReviewActivity.GOOGLE_WALLET_PAYMENT_DESCRIPTIONS_EXTRA);
            rowView.findViewById(R.id.order_complete_google_wallet_icon_framelayout).setVisibility(hasGoogleWalletDescription ? View.VISIBLE : View.GONE);

            if (hasGoogleWalletDescription) {
                billToTextView.setText(getGoogleWalletBillingString());
            } else if (order.billing_method != null)
                billToTextView.setText(String.format("%s %s", order.billing_method.card_type, order.billing_method.masked_number));
            else
                billToTextView.setText("");

            return rowView;
        }
    }

    @Override
    public void performListActivityAction(View view) {
        // The action button, titled by getActionButtonTitle, closes this screen.
        finish();
    }

    /**
     * The library is configured, with a launch threshold of 0, and monitor is called before
     * shouldShowRateDialog, so the check sees this configuration.
     */
    private void setupRateApp() {
        // Register callback to Dialog's system buttons
        AppRate.with(this)
                .setLaunchTimes((byte) 0)
                .setOnClickButtonListener(which -> {
                    // Only the positive button opens the store page. Other buttons are left to the
                    // library.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        rateApp();
                    }
                })
                .monitor();

        /** Show a dialog if meets conditions */
        if (AppRate.with(this).shouldShowRateDialog()) {
            showRateAppDialog();
        }
    }

    private void showRateAppDialog() {
        // When the library reports store type 5, the dialog is shown only if Google Play services
        // are not missing. Any other store type shows the dialog whenever its conditions are met.
        if (AppRate.with(this).getStoreType() == 5) {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SERVICE_MISSING) {
                AppRate.showRateDialogIfMeetsConditions(this);
            }
        } else {
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }

    private void rateApp() {
        // The web store URL depends on TomoService.isSamsung().
        String urlString = TomoService.isSamsung() ? "https://galaxystore.samsung.com/detail/com.obtetix.samsung" : "https://play.google.com/store/apps/details?id=com.obtetix";
        Uri url = Uri.parse(urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        // NO_HISTORY keeps the store page out of the back stack once the user leaves it, and
        // MULTIPLE_TASK with NEW_DOCUMENT opens it as a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(intent);
            dismissAppRateDialog();
        } catch (ActivityNotFoundException e) {
            // If no app handles the https link, the market: scheme URL is tried instead.
            Uri marketUrl = Uri.parse("market://details?id=com.obtetix");
            startActivity(new Intent(Intent.ACTION_VIEW, marketUrl));
            dismissAppRateDialog();
        }
    }

    private void dismissAppRateDialog() {
        // The dialog is dismissed only while it is showing, so calling this from both rateApp and
        // onDestroy is harmless.
        if (AppRate.with(this) != null && AppRate.with(this).isShowingRateDialog()) {
            AppRate.with(this).dismissRateDialog();
        }
    }

    private String getGUID() {
        return Settings.Secure.getString(
                getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    protected String getActionButtonTitle() {
        return "CONTINUE SHOPPING";
    }
}
