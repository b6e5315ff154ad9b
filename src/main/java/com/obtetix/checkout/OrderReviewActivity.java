/*
 * Shows the order under review as one list: a header with shipping, billing and a live expiry
 * line, one row per item, price lines, and optional rows for credit, gift message, birthday and a
 * reward notice. The order comes from the launching intent or, failing that, from TomoService.
 * Every editor screen is started with request code 0. onActivityResult accepts any returned intent
 * carrying the order extra, whatever its codes, and rebuilds the list from it. Placing the order
 * first requires a billing method, then sends the order and, on a true status, records the
 * purchase and moves on to the completion screen.
 */
package com.obtetix.checkout;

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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.nanigans.android.sdk.NanigansEventManager;
import com.obtetix.HeaderListAdapter;
import com.obtetix.ListActionBarActivity;
import com.obtetix.R;
import com.obtetix.model.Adjustment;
import com.obtetix.model.Order;
import com.obtetix.model.OrderItem;
import com.obtetix.util.Responder;
import com.obtetix.util.TomoExceptionLogger;
import com.obtetix.util.TomoSamsung;
import com.obtetix.util.TomoService;
import com.obtetix.util.riskified.RiskifiedUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderReviewActivity extends ListActionBarActivity {

    /**
     * Extra key under which the available credit string is passed to ApplyCreditActivity.
     */
    public static final String AVAILABLE_CREDIT_KEY = "AVAILABLE_CREDIT_KEY";
    /**
     * The order being shown and placed. It is null until the intent extra or the fetch supplies
     * it, and it is replaced whenever a child screen returns a new one.
     */
    private Order order;

    /**
     * Sets up the list's look, then gets the order either straight from the intent or
     * asynchronously; no adapter is set until one of these succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("cart", "reviewing order");

        // A transparent selector means a tapped row shows no highlight; rows act only through
        // their own buttons.
        getListView().setSelector(android.R.color.transparent);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F5F5F5")));

        Intent intent = getIntent();
        if (intent.hasExtra(OrderFragment.ORDER_EXTRA_KEY)) {
            order = intent.getParcelableExtra(OrderFragment.ORDER_EXTRA_KEY);
            setupListView();
        } else {
            TomoService.getInstance().fetchOrder(new Responder<Order>(this) {

                @Override
                public void success(Order result) {
                    order = result;
                    setupListView();
                    // Only the fetched path checks billing, so a fetched order with no billing
                    // method opens the billing editor at once, while an order passed in the intent
                    // is shown as is.
                    checkBillingMethod();
                }

                @Override
                public void failure(final String errorMessage) {

                    // After the base responder has handled the message, the screen closes, since
                    // there is no order to show.
                    super.failure(errorMessage);
                    finish();
                }
            }, true);
        }


    }

    /**
     * Returns true only when an order with a billing method is present; otherwise it opens the
     * billing editor and returns false, so callers can stop before placing the order.
     */
    public boolean checkBillingMethod() {
        if (order == null || order.billing_method == null) {
            editBillingMethod();

            return false;

        } else {

            return true;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, since every child screen uses 0. A result with no data
        // leaves the order and list unchanged.
        if (data != null) {
            if (data.hasExtra(OrderFragment.ORDER_EXTRA_KEY)) {
                order = data.getParcelableExtra(OrderFragment.ORDER_EXTRA_KEY);
                setupListView();
            }
        }
    }

    /**
     * Rebuilds the whole adapter from the current order, in this row order: header, items,
     * subtotal, adjustments, total, then the optional credit, gift message, birthday and reward
     * rows. Any exception, for example from parsing a non-numeric amount with Float.valueOf, is
     * logged by the catch below, and the list keeps its previous adapter.
     */
    private void setupListView() {
        try {
            List<HeaderListAdapter.Item> items = new ArrayList<HeaderListAdapter.Item>();
            items.add(new Header(order));

            for (OrderItem orderItem : order.order_items) {
                items.add(new ListItem(orderItem));
            }

            // Subtotal and Total are synthetic adjustments built from the order's own amount
            // strings, so they render exactly like the server-sent adjustments between them.
            items.add(new AdjustmentListItem(new Adjustment("Subtotal", order.item_total)));

            if (order != null && order.adjustments != null) {
                for (Adjustment adjustment : order.adjustments) {
                    items.add(new AdjustmentListItem(adjustment));
                }
            }
            items.add(new AdjustmentListItem(new Adjustment("Total", order.total)));

            // The credit row appears only for a positive amount: "0.00" adds nothing, while "5"
            // adds a row reading Apply Credit ($5.00 available).
            if (Float.valueOf(order.credits_available) > 0) {
                items.add(new ApplyCreditListItem(order.credits_available));
            }
            // The gift message row is always added, even when the message is null, so the user can
            // add one.
            items.add(new GiftMessageListItem(order.gift_message));

            // The birthday row is added only when the order requires a birthday.
            if (order.birthdayRequired) {
                items.add(new VerifyBirthdayItem(order.birthday));
            }
            // Samsung reward credit call to action
            // The reward call to action is added only on Samsung builds, as the last row.
            if (TomoService.isSamsung()) {
                items.add(new HeaderListAdapter.ListItem() {
                    @Override
                    public View getView(LayoutInflater layoutInflater, View convertView, ViewGroup viewGroup) {
                        View view;
                        // Content is filled only when the row is first inflated. A recycled reward
                        // view is returned as it was; an item row's view is not reused here.
                        if (convertView == null || convertView.findViewById(R.id.credit_slug_copy) == null) {
                            view = layoutInflater.inflate(R.layout.reward_dollar_cta, viewGroup, false);

                            // Worked example for the texts below: a total of "49.90" parses to
                            // 49.9, divided by 10 gives 4.99, and the pattern yields "$4.99 reward
                            // credit upon purchase!". The savings line uses the same two-decimal
                            // pattern.
                            DecimalFormat df = new DecimalFormat("0.00");

                            View viewRewardSlug = view.findViewById(R.id.samsung_reward_credit_slug);
                            // The slug's visibility is decided by TomoSamsung for this order. The
                            // null check keeps a layout without that view from failing.
                            if (viewRewardSlug != null) {
                                viewRewardSlug.setVisibility(TomoSamsung.samsungLoyaltySlugVisibility(order, getApplicationContext()));
                            }


                            TextView crsText = (TextView)view.findViewById(R.id.credit_slug_copy);
                            crsText.setText("$" + df.format(Float.valueOf(order.total) / 10.0) + " reward credit upon purchase!");
                            crsText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TomoService.getInstance().showRewardCreditAlert(OrderReviewActivity.this);
                                }
                            });

                            TextView dollarSaved = (TextView)view.findViewById(R.id.samsung_reward_additional_text);
                            dollarSaved.setText("You're saving $" + df.format(Float.valueOf(order.savings_total)) + "!");
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view = convertView;
                        }
                        return view;
                    }
                });
            }

            // A fresh item list is used each time, so the old row objects are dropped, including
            // the Header with the order it captured.
            HeaderListAdapter adapter = new HeaderListAdapter(getApplicationContext(), 0, items);
            getListView().setAdapter(adapter);

        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }
    }

    /**
     * The request code 0 matches every other child screen, and the result is handled in
     * onActivityResult.
     */
    private void editBillingMethod() {
        Intent intent = new Intent(getApplicationContext(), EditBillingActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    public void performListActivityAction(View view) {
        // Stops here when no billing method is set; checkBillingMethod has already opened the
        // billing editor.
        if (!checkBillingMethod()) return;
        showBlockingProgressLoader();
        // Sets riskified_guid from RiskifiedUtils on the local order before it is sent.
        order.riskified_guid = RiskifiedUtils.getANDROID_ID();
        TomoService.getInstance().placeOrder(new Responder<Order>(this) {
            @Override
            public void success(Order result) {
                // A false status only hides the loader and leaves the user on this screen with no
                // message.
                if (result.status) {

                    // send Nanigans purchase event
                    int size = result.order_items.size();
                    Float[] Prices = new Float[size];
                    String[] ProductSaleIDs = new String[size];
                    Double[] Quantities = new Double[size];
                    for (int i=0; i < result.order_items.size(); ++i) {
                        OrderItem order_item = result.order_items.get(i);
                        // Prices are reported in cents, so a price of "12.50" becomes 1250.0. The
                        // three arrays stay index-aligned, one slot per item.
                        Prices[i] = Float.valueOf(order_item.price) * 100f;
                        ProductSaleIDs[i] = String.valueOf(order_item.product_sale_id);
                        Quantities[i] = (double) order_item.quantity;
                    }
                    NanigansEventManager.getInstance().trackPurchase(Prices, ProductSaleIDs, Quantities);

                    Intent intent = new Intent(getApplicationContext(), OrderCompleteActivity.class);
                    // The placed order from the response, not the local copy, goes to the
                    // completion screen. The loader is not hidden on this path because finish()
                    // closes this screen.
                    intent.putExtra(OrderFragment.ORDER_EXTRA_KEY, (Parcelable) result);



                    startActivity(intent);
                    finish();
                } else {
                    hideBlockingProgressLoader();
                }
            }

            @Override
            public void failure(String errorMessage) {
                hideBlockingProgressLoader();

                // The base responder receives the message with a checkout prefix, for example
                // "Couldn't complete checkout: Card declined".
                super.failure("Couldn't complete checkout: " + errorMessage);
            }
        });
    }

    @Override
    public void onBackPressed() {

        // Finishes directly without calling the base implementation, so the parent classes' back
        // handling does not run.
        finish();
    }

    @Override
    protected String getActionButtonTitle() {
        return "PLACE ORDER";
    }

    /**
     * Row for one order item, showing its photo, name, two-decimal price, quantity and shipping
     * timeframe.
     */
    public static class ListItem extends HeaderListAdapter.ListItem {

        private final OrderItem orderItem;

        public ListItem(OrderItem orderItem) {
            this.orderItem = orderItem;
        }

        @Override
        public View getView(LayoutInflater layoutInflater, View convertView, ViewGroup viewGroup) {
            // Rows of one view type share recycled views, so only an item row's view is reused.
            View view = convertView != null && convertView.findViewById(R.id.order_review_imageview) != null ? convertView : layoutInflater.inflate(R.layout.order_review_orderitem, null);

            ImageView photoView = (ImageView) view.findViewById(R.id.order_review_imageview);

            // Glide ties the request to the ImageView, so a recycled view's earlier load is
            // replaced by this one. In the price line below, "12.5" shows as $12.50.
            Glide.with(view).load(orderItem.photo)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(photoView);
            
            ((TextView) view.findViewById(R.id.order_review_orderitem_name)).setText(orderItem.name);
            ((TextView) view.findViewById(R.id.order_review_orderitem_price)).setText(String.format("$%.2f", Float.valueOf(orderItem.price)));
            ((TextView) view.findViewById(R.id.order_review_orderitem_quantity_textview)).setText("Qty: " + orderItem.quantity);
            ((TextView) view.findViewById(R.id.order_review_orderitem_estimated_timeframe_textview)).setText(orderItem.getShippingTimeframe());

            return view;
        }
    }

    /**
     * Row for a named amount such as Subtotal, a server adjustment or Total; an amount of "3"
     * shows as $3.00.
     */
    public static class AdjustmentListItem extends HeaderListAdapter.SecondaryListItem {
        private final Adjustment adjustment;

        public AdjustmentListItem(Adjustment adjustment) {
            this.adjustment = adjustment;
        }

        @Override
        public View getView(LayoutInflater layoutInflater, View convertView, ViewGroup viewGroup) {
            View view = convertView != null ? convertView : layoutInflater.inflate(R.layout.order_review_adjustment, null);

            TextView nameTextView = (TextView) view.findViewById(R.id.order_review_price_name_textview);
            TextView valueTextView = (TextView) view.findViewById(R.id.order_review_price_value_textview);

            nameTextView.setText(adjustment.name);
            valueTextView.setText(String.format("$%.2f", Float.valueOf(adjustment.amount)));
            return view;
        }
    }

    /**
     * Row offering the order's available credit. The amount is kept as the unparsed string, so the
     * apply screen receives exactly what the order held.
     */
    private class ApplyCreditListItem extends HeaderListAdapter.TertiaryListItem {


        private final String availableCredits;

        public ApplyCreditListItem(String credits_available) {
            this.availableCredits = credits_available;
        }

        @Override
        public View getView(LayoutInflater layoutInflater, View convertView, ViewGroup viewGroup) {
            View view = convertView != null ? convertView : layoutInflater.inflate(R.layout.order_review_apply_credits, null);

            ((TextView) view.findViewById(R.id.order_review_apply_credits_textview)).setText(String.format("Apply Credit ($%.2f available)", Float.valueOf(availableCredits)));
            ((Button) view.findViewById(R.id.order_review_apply_credits_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The credit string travels under AVAILABLE_CREDIT_KEY, and the screen's
                    // result comes back through onActivityResult like the other editors.
                    Intent intent = new Intent(getApplicationContext(), ApplyCreditActivity.class);
                    intent.putExtra(AVAILABLE_CREDIT_KEY, availableCredits);
                    startActivityForResult(intent, 0);
                }
            });

            return view;
        }
    }

    /**
     * Row showing the gift message with a button that opens its editor. The button reads EDIT only
     * when a message exists; otherwise it keeps the layout's label.
     */
    private class GiftMessageListItem extends HeaderListAdapter.QuaternaryListItem {

        private final String giftMessage;

        public GiftMessageListItem(String giftMessage) {
            this.giftMessage = giftMessage;
        }

        @Override
        public View getView(LayoutInflater layoutInflater, View convertView, ViewGroup viewGroup) {
            // The birthday row shares this view type, so only a gift message row's view is reused.
            View view = convertView != null && convertView.findViewById(R.id.order_gift_message_textview) != null ? convertView : layoutInflater.inflate(R.layout.order_gift_message, null);
            ((TextView) view.findViewById(R.id.order_gift_message_textview)).setText(giftMessage);
            Button button = (Button) view.findViewById(R.id.order_gift_message_add_button);

            if (giftMessage != null && giftMessage.length() > 0) {
                button.setText("EDIT");
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), GiftMessageActivity.class);
                    // The current message is passed so the editor can start from it; it is null
                    // when none is set.
                    intent.putExtra(OrderFragment.GIFT_MESSAGE_EXTRA_KEY, giftMessage);
                    startActivityForResult(intent, 0);
                }
            });
            return view;
        }
    }

    /**
     * Birthday row that shows the stored value and switches its button to EDIT when one is set.
     */
    private class VerifyBirthdayItem extends HeaderListAdapter.QuaternaryListItem {

        private final String birthday;

        public VerifyBirthdayItem(String birthday) {
            this.birthday = birthday;
        }

        @Override
        public View getView(LayoutInflater layoutInflater, View convertView, ViewGroup viewGroup) {
            View view = convertView != null && convertView.findViewById(R.id.order_birthday_text_view) != null ? convertView : layoutInflater.inflate(R.layout.order_birthday, null);
            ((TextView) view.findViewById(R.id.order_birthday_text_view)).setText(birthday);
            Button button = (Button) view.findViewById(R.id.order_birthday_add_button);

            if (birthday != null && birthday.length() > 0) {
                button.setText("EDIT");
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No current birthday is passed to the editor; its result is handled by
                    // onActivityResult like the other editors.
                    Intent intent = new Intent(getApplicationContext(), BirthdayActivity.class);
                    startActivityForResult(intent, 0);
                }
            });
            return view;
        }
    }

    /**
     * Header row built from the order it captures at construction. It shows the greeting, shipping
     * address, billing card and expiry line, and each section has an edit button.
     */
    public class Header extends HeaderListAdapter.HeaderItem {
        private final Order order;

        public Header(Order order) {
            this.order = order;
        }

        @Override
        public View getView(LayoutInflater layoutInflater, View convertView, ViewGroup viewGroup) {
            View view = convertView != null ? convertView : layoutInflater.inflate(R.layout.order_review_header, null);

            // Without a shipping address, the greeting and address keep whatever the layout or a
            // recycled view already holds. The shipping edit button is wired either way.
            if (order.shipping_address != null) {
                ((TextView) view.findViewById(R.id.order_review_hello_textview)).setText("Hello " + order.shipping_address.first_name + ", here is your order summary");

                TextView shipToTextView = (TextView) view.findViewById(R.id.order_review_shipping_address_textview);
                String address = order.shipping_address.address1;

                // address2 adds a second address line only when it is not null, for example "Apt
                // 4" under the street line.
                if (order.shipping_address.address2 != null) {
                    address += "\n" + order.shipping_address.address2;
                }

                shipToTextView.setText(order.shipping_address.first_name + " " + order.shipping_address.last_name + "\n" +
                        address + "\n" + order.shipping_address.city + ", " +
                        order.shipping_address.state + " " + order.shipping_address.zip);
            }
            ((Button) view.findViewById(R.id.order_review_edit_shipping_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), EditShippingActivity.class);
                    startActivityForResult(intent, 0);
                }
            });

            // The bill-to line joins card type and masked number, for example "Visa ****1234".
            if (order.billing_method != null) {
                ((TextView) view.findViewById(R.id.order_review_bill_to_textview)).setText(order.billing_method.card_type + " " + order.billing_method.masked_number);
            }
            ((Button) view.findViewById(R.id.order_review_edit_billing_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editBillingMethod();
                }
            });

            TextView expiresAtTextView = (TextView) view.findViewById(R.id.order_review_expires_at_textview);

            scheduleExpireTextUpdateTimer(expiresAtTextView);
            return view;
        }

        /**
         * Keeps a single refresh chain per TextView that rewrites the expiry text every second.
         * The view's tag holds the chain's current runnable, so a rebind removes the old chain
         * before starting a new one.
         */
        private void scheduleExpireTextUpdateTimer(final TextView expiresInTextView) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Reads getExpiresAt() from the order captured by this Header on every tick.
                    expiresInTextView.setText(order.getExpiresAt());
                    // One pending refresh per view: the starts below and a rebind share one chain.
                    expiresInTextView.removeCallbacks(this);
                    expiresInTextView.postDelayed(this, 1000);
                }
            };
            expiresInTextView.removeCallbacks((Runnable) expiresInTextView.getTag());
            expiresInTextView.setTag(runnable);

            // Trace: the delayed post and the immediate post are queued first. Then run() sets the
            // text at once, removes both queued copies of itself and posts one new one-second
            // refresh, leaving exactly one pending.
            expiresInTextView.postDelayed(runnable, 1000);
            expiresInTextView.post(runnable);
            runnable.run();
        }

    }
}
