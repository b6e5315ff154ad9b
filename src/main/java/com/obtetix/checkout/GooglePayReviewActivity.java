/*
 * Shows a review screen for an order paid with Google Pay and places it. onCreate takes the Google
 * Pay intent from the extras, asks TomoService for the matching Order and derives a Stripe card
 * from the payment data for the billing line. When the order arrives, setupListView turns it into
 * rows: a header with address, billing and an expiry countdown, then item rows, subtotal,
 * adjustments, total, and optional credit, gift message, birthday and reward rows. Edit buttons
 * start child activities, and any result carrying an order replaces the current one and rebuilds
 * the list. The action button sends the same Google Pay intent to placeGooglePayOrder and opens
 * the completion screen on success.
 */
package com.obtetix.checkout;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.wallet.PaymentData;
import com.nanigans.android.sdk.NanigansEventManager;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.obtetix.HeaderListAdapter;
import com.obtetix.ListActionBarActivity;
import com.obtetix.R;
import com.obtetix.model.Adjustment;
import com.obtetix.model.Order;
import com.obtetix.model.OrderItem;
import com.obtetix.util.GooglePayManager;
import com.obtetix.util.Responder;
import com.obtetix.util.TomoSamsung;
import com.obtetix.util.TomoService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Review activity built on ListActionBarActivity, which supplies the list and the action button;
 * this class fills the list and overrides getActionButtonTitle and performListActivityAction.
 */
public class GooglePayReviewActivity extends ListActionBarActivity {

    /**
     * Extra key for the Google Pay intent, which this activity requires to start.
     */
    public static final String GOOGLE_PAY_DATA_EXTRA_KEY = "GOOGLE_PAY_DATA_EXTRA_KEY";
    /**
     * Extra key that carries the raw credit amount string to ApplyCreditActivity.
     */
    public static final String AVAILABLE_CREDIT_KEY = "AVAILABLE_CREDIT_KEY";

    /**
     * Current order; null until fetchOrder succeeds, then replaced by any order returned from a
     * child activity.
     */
    private Order order;
    /**
     * Card read by Header for the billing line; null when no Stripe token could be built.
     */
    private Card card;

    private PaymentData paymentData;
    /**
     * Raw Google Pay intent, kept because both fetchOrder and placeGooglePayOrder send it to
     * TomoService.
     */
    private Intent googlePayData;
    private Token stripeToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("cart", "reviewing order");
        ListView listView = getListView();
        // A transparent selector keeps rows from showing a highlight when tapped.
        listView.setSelector(android.R.color.transparent);

        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F5F5F5")));

        Intent intent = getIntent();
        // Without Google Pay data there is nothing to review.
        if (!intent.hasExtra(GOOGLE_PAY_DATA_EXTRA_KEY)) {
            finish();
            return;
        }
        googlePayData = intent.getParcelableExtra(GOOGLE_PAY_DATA_EXTRA_KEY);
        // The list is built only from this request's success callback or a later activity result;
        // no adapter is set before that.
        fetchOrder(googlePayData);

        // paymentData and the token are derived from the same intent that was sent to fetchOrder.
        paymentData = GooglePayManager.paymentDataFromGooglePayData(googlePayData);

        try {
            stripeToken = GooglePayManager.stripeTokenFromPaymentData(paymentData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The card is read from the token for the billing line in Header. If parsing failed,
        // stripeToken is still null here and the billing line is left out.
        card = stripeToken != null ? stripeToken.getCard() : null;
    }

    /**
     * Requests the order for the Google Pay data. On success the order is stored on the activity
     * and the list is built. On failure the message goes to Responder's own failure handling, then
     * the screen closes.
     */
    private void fetchOrder(Intent googlePayData) {
        TomoService.getInstance().fetchOrder(googlePayData, new Responder<Order>(this) {
            @Override
            public void success(Order order) {
                GooglePayReviewActivity.this.order = order;
                setupListView();
            }

            @Override
            public void failure(String errorString) {
                super.failure(errorString);
                GooglePayReviewActivity.this.finish();
            }
        });
    }

    /**
     * Handles results from every child started here with request code 0: shipping, credit, gift
     * message and birthday. Neither code is checked; only an order in the extras matters, and it
     * replaces the current order and rebuilds every row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (data.hasExtra(OrderFragment.ORDER_EXTRA_KEY)) {
            this.order = data.getParcelableExtra(OrderFragment.ORDER_EXTRA_KEY);
            setupListView();
        }
    }

    /**
     * Builds all rows in a fixed order from the current order and installs a new adapter. Calling
     * it again after the order changes shows the new values.
     */
    private void setupListView() {
        List<HeaderListAdapter.Item> items = new ArrayList<HeaderListAdapter.Item>();
        items.add(new Header(order));
        for (OrderItem orderItem : order.order_items) {
            items.add(new OrderReviewActivity.ListItem(orderItem));
        }
        // Subtotal and Total are Adjustment rows made here from order.item_total and order.total,
        // placed around the order's own adjustments.
        items.add(new OrderReviewActivity.AdjustmentListItem(new Adjustment("Subtotal", order.item_total)));
        for (Adjustment adjustment : order.adjustments) {
            items.add(new OrderReviewActivity.AdjustmentListItem(adjustment));
        }
        items.add(new OrderReviewActivity.AdjustmentListItem(new Adjustment("Total", order.total)));
        // credits_available is a decimal string; the credit row appears only when it parses above
        // zero, so "0.00" adds no row.
        if (Float.valueOf(order.credits_available) > 0) {
            items.add(new ApplyCreditListItem(order.credits_available));
        }
        items.add(new GiftMessageListItem(order.gift_message));
        // The birthday row is added only when the order says a birthday is required.
        if (order.birthdayRequired) {
            items.add(new GPayVerifyBirthdayItem(order.birthday));
        }

        // The reward row is added only when TomoService.isSamsung() is true. Its content is filled
        // only when a fresh view is inflated; a recycled view is returned as it is.
        if (TomoService.isSamsung() ) {
            HeaderListAdapter.ListItem listItem = new HeaderListAdapter.ListItem() {
                @Override
                public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
                    View view = convertView;
                    if (view == null) {
                        view = inflater.inflate(R.layout.reward_dollar_cta, parent, false);
                        final DecimalFormat decimalFormatter = new DecimalFormat("0.00");
                        final Activity ctx = GooglePayReviewActivity.this;

                        // hide if ineligible for the purchase
                        View samsungSlugView = view.findViewById(R.id.samsung_reward_credit_slug);
                        // Visibility comes from TomoSamsung.samsungLoyaltySlugVisibility; the null
                        // check covers a layout without this view.
                        if (samsungSlugView != null) {
                            samsungSlugView.setVisibility(TomoSamsung.samsungLoyaltySlugVisibility(order, getApplicationContext()));
                        }

                        TextView rewardDollarCopyTextView = (TextView) view.findViewById(R.id.credit_slug_copy);
                        // The reward is a tenth of the order total: a total of "45.00" gives 4.5,
                        // which the "0.00" pattern shows as "$4.50 reward credit upon purchase!".
                        double rewardDollarEarn = Float.valueOf(order.total) / 10.0;
                        final String rewardDollar = "$" + decimalFormatter.format(rewardDollarEarn) + " reward credit upon purchase!";
                        rewardDollarCopyTextView.setText(rewardDollar);
                        // Tapping the reward copy asks TomoService to show the reward credit alert
                        // over this activity.
                        rewardDollarCopyTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TomoService.getInstance().showRewardCreditAlert(ctx);
                            }
                        });

                        TextView savingsTextview = (TextView) view.findViewById(R.id.samsung_reward_additional_text);
                        // savings_total is a decimal string: "3.5" becomes "You're saving $3.50!".
                        float savings = Float.valueOf(order.savings_total);
                        String savingsString = "You're saving $" + decimalFormatter.format(savings) + "!";
                        savingsTextview.setText(savingsString);

                        view.setVisibility(View.VISIBLE);
                    }

                    return view;
                }
            };

            items.add(listItem);
        }

        HeaderListAdapter adapter = new HeaderListAdapter(getApplicationContext(), 0, items);
        getListView().setAdapter(adapter);
    }

    @Override
    public void performListActivityAction(View view) {
        // The loader is shown before the request and hidden on every path that keeps this screen
        // open.
        showBlockingProgressLoader();
        // The order is placed with the same Google Pay intent used to fetch it, not with the
        // parsed Stripe token.
        TomoService.getInstance().placeGooglePayOrder(googlePayData, new Responder<Order>(this) {
            @Override
            public void success(Order order) {
                // A false status means the order was not placed: the loader is hidden and the user
                // stays on the review screen with no message from here.
                if (order.status) {

                    // Three parallel arrays with one slot per order item, filled at the same index
                    // for trackPurchase.
                    Float totalPrice[] = new Float[order.order_items.size()];
                    String sku[] = new String[order.order_items.size()];
                    Double numPurchases[] = new Double[order.order_items.size()];
                    for (int i = 0; i < order.order_items.size(); i++) {
                        OrderItem item = order.order_items.get(i);
                        // The price string is scaled by 100 into cents: "12.99" gives about 1299
                        // as a float.
                        totalPrice[i] = Float.valueOf(item.price) * 100;
                        sku[i] = String.valueOf(item.product_sale_id);
                        numPurchases[i] = (double) item.quantity;
                    }
                    NanigansEventManager.getInstance().trackPurchase(totalPrice, sku, numPurchases);
                    // The completion screen receives the returned order, and this activity
                    // finishes so Back does not come back to it.
                    Intent intent = new Intent(getApplicationContext(), OrderCompleteActivity.class);
                    intent.putExtra(OrderFragment.ORDER_EXTRA_KEY, (Parcelable) order);
                    startActivity(intent);
                    finish();
                } else {
                    hideBlockingProgressLoader();
                }
            }

            @Override
            public void failure(String errorString) {
                hideBlockingProgressLoader();
                // The error is prefixed before Responder's own failure handling shows or logs it.
                super.failure("Couldn't complete checkout: " + errorString);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always closes this activity through finish().
        finish();
    }

    @Override
    protected String getActionButtonTitle() {
        return "PLACE ORDER";
    }


    /**
     * Row for one order item with photo, name, price, quantity and shipping time frame, rebound in
     * full on every getView call.
     */
    public static class ListItem extends HeaderListAdapter.ListItem {
        private final OrderItem orderItem;

        public ListItem(OrderItem orderItem) {
            this.orderItem = orderItem;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Inflated without a parent, so the adapter's parent is not used for layout
                // parameters.
                view = inflater.inflate(R.layout.order_review_orderitem, null);
            }

            ImageView imageView = (ImageView)view.findViewById(R.id.order_review_imageview);
            // Glide starts a new load for each bind, fading the photo into the reused ImageView.
            Glide.with(view)
                    .load(orderItem.photo)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);

            TextView nameTextView = (TextView)view.findViewById(R.id.order_review_orderitem_name);
            nameTextView.setText(orderItem.name);
            TextView priceTextView = (TextView)view.findViewById(R.id.order_review_orderitem_price);
            // The price string is parsed and shown with two decimals: "7.5" becomes "$7.50".
            priceTextView.setText(String.format("$%.2f", Float.valueOf(orderItem.price)));
            TextView quantityTextView = (TextView)view.findViewById(R.id.order_review_orderitem_quantity_textview);
            quantityTextView.setText("Qty: " + orderItem.quantity);
            TextView estimatedTimeFrameView = (TextView)view.findViewById(R.id.order_review_orderitem_estimated_timeframe_textview);
            estimatedTimeFrameView.setText(orderItem.getShippingTimeframe());
            return view;
        }
    }

    /**
     * Name and amount row used for charges, discounts and the totals; a negative amount of "-5" is
     * shown as "$-5.00".
     */
    public static class AdjustmentListItem extends HeaderListAdapter.SecondaryListItem {
        private final Adjustment adjustment;

        public AdjustmentListItem(Adjustment adjustment) {
            this.adjustment = adjustment;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.order_review_adjustment, null);
            }

            TextView nameTextView = (TextView)view.findViewById(R.id.order_review_price_name_textview);
            TextView valueTextView = (TextView)view.findViewById(R.id.order_review_price_value_textview);
            nameTextView.setText(adjustment.name);
            valueTextView.setText(String.format("$%.2f", Float.valueOf(adjustment.amount)));
            return view;
        }
    }

    /**
     * Non-static inner class, so it can read the activity's card and start child activities. It
     * keeps its own order reference, which setupListView renews by creating a new Header.
     */
    public class Header extends HeaderListAdapter.HeaderItem {
        private final Order order;

        public Header(Order order) {
            this.order = order;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.order_review_header, null);
            }

            // The address block is filled only when shipping_address is set; it reads as a name
            // line, one or two street lines, then "city, state zip".
            if (order.shipping_address != null) {
                TextView helloTextView = (TextView)view.findViewById(R.id.order_review_hello_textview);
                helloTextView.setText("Hello " + order.shipping_address.first_name + ", here is your order summary");
                TextView shippingAddressTextView = (TextView)view.findViewById(R.id.order_review_shipping_address_textview);
                String shippingAddressText = order.shipping_address.address1;
                if (order.shipping_address.address2 != null) {
                    shippingAddressText = shippingAddressText + "\n" + order.shipping_address.address2;
                }
                shippingAddressText = order.shipping_address.first_name + " " + order.shipping_address.last_name + "\n" +
                        shippingAddressText + "\n" +
                        order.shipping_address.city + ", " + order.shipping_address.state + " " + order.shipping_address.zip;
                shippingAddressTextView.setText(shippingAddressText);
            }
            // Edit shipping opens EditShippingActivity with request code 0; any new order it
            // returns arrives in onActivityResult.
            Button editShippingButton = (Button)view.findViewById(R.id.order_review_edit_shipping_button);
            editShippingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), EditShippingActivity.class);
                    startActivityForResult(intent, 0);
                }
            });

            if (card != null) {
                TextView billToTextView = (TextView)view.findViewById(R.id.order_review_bill_to_textview);
                // Billing line reads as the card brand, four dots and the last four digits.
                billToTextView.setText(card.getBrand() + " •••• " + card.getLast4());
            }
            View editBillingButton = view.findViewById(R.id.order_review_edit_billing_button);
            // Billing cannot be changed from this screen; its edit button is always hidden.
            editBillingButton.setVisibility(View.GONE);
            TextView expiresAtTextView = (TextView)view.findViewById(R.id.order_review_expires_at_textview);
            scheduleExpireTextUpdateTimer(expiresAtTextView);

            return view;
        }

        /**
         * r writes order.getExpiresAt() into the view and reposts itself every 1000 ms. It is
         * started by a delayed post, an immediate post and a direct call, so the text is set at
         * once. Each getView call starts it again.
         */
        private void scheduleExpireTextUpdateTimer(final TextView expiresInTextView) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    expiresInTextView.setText(order.getExpiresAt());
                    expiresInTextView.postDelayed(this, 1000);
                }
            };
            expiresInTextView.postDelayed(r, 1000);
            expiresInTextView.post(r);
            r.run();
        }
    }

    /**
     * Shows the available credit with two decimals and passes the raw string to
     * ApplyCreditActivity under AVAILABLE_CREDIT_KEY; the returned order comes back through
     * onActivityResult.
     */
    private class ApplyCreditListItem extends HeaderListAdapter.TertiaryListItem {
        private final String availableCredits;

        public ApplyCreditListItem(String availableCredits) {
            this.availableCredits = availableCredits;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.order_review_apply_credits, null);
            }
            TextView creditTextView = (TextView)view.findViewById(R.id.order_review_apply_credits_textview);
            creditTextView.setText(String.format("Apply Credit ($%.2f available)", Float.valueOf(availableCredits)));
            Button applyButton = (Button)view.findViewById(R.id.order_review_apply_credits_button);
            applyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), ApplyCreditActivity.class);
                    intent.putExtra(AVAILABLE_CREDIT_KEY, availableCredits);
                    startActivityForResult(intent, 0);
                }
            });
            return view;
        }
    }

    /**
     * Shows the gift message; the button reads "EDIT" when a message exists and keeps the layout's
     * text otherwise. The current message goes to GiftMessageActivity as its starting value.
     */
    private class GiftMessageListItem extends HeaderListAdapter.QuaternaryListItem {
        private final String giftMessage;

        public GiftMessageListItem(String giftMessage) {
            this.giftMessage = giftMessage;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.order_gift_message, null);
            }
            TextView giftMessageTextView = (TextView)view.findViewById(R.id.order_gift_message_textview);
            giftMessageTextView.setText(giftMessage);
            Button addButton = (Button)view.findViewById(R.id.order_gift_message_add_button);
            if (giftMessage != null && giftMessage.length() > 0) {
                addButton.setText("EDIT");
            }
            addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), GiftMessageActivity.class);
                    intent.putExtra(OrderFragment.GIFT_MESSAGE_EXTRA_KEY, giftMessage);
                    startActivityForResult(intent, 0);
                }
            });
            return view;
        }
    }

    /**
     * Shows the stored birthday with the same add or edit button pattern, but BirthdayActivity is
     * started without the current value.
     */
    private class GPayVerifyBirthdayItem extends HeaderListAdapter.QuaternaryListItem {
        private final String birthday;

        public GPayVerifyBirthdayItem(String birthday) {
            this.birthday = birthday;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.order_birthday, null);
            }
            TextView textView = (TextView)view.findViewById(R.id.order_birthday_text_view);
            textView.setText(this.birthday);
            Button addButton = (Button)view.findViewById(R.id.order_birthday_add_button);
            if (this.birthday != null && this.birthday.length() > 0) {
                addButton.setText("EDIT");
            }
            addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), BirthdayActivity.class);
                    startActivityForResult(intent, 0);
                }
            });
            return view;
        }
    }
}
