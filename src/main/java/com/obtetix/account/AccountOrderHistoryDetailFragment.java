/*
 * Shows one order as a receipt-style list. onActivityCreated reads the Order from the "order"
 * argument and builds a flat item list in a fixed order: a Header with the shipping address,
 * payment method, number, date and status, then one ListItem row per ordered item, then
 * AdjustmentListItem rows for the subtotal, each order adjustment and the total. HeaderListAdapter
 * renders this list by calling each item's getView. Tapping an item row opens that item's first
 * tracking link.
 */
package com.obtetix.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.obtetix.BaseFragment;
import com.obtetix.HeaderListAdapter;
import com.obtetix.R;
import com.obtetix.model.Adjustment;
import com.obtetix.model.Order;
import com.obtetix.model.OrderItem;
import com.obtetix.model.Tracking;
import com.obtetix.util.CustomFontTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AccountOrderHistoryDetailFragment extends BaseFragment {
    /**
     * Formats the creation date as four-digit year, two-digit month and two-digit day, separated
     * by hyphens.
     */
    private static final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Top row of the receipt; its content is read from the wrapped order each time getView runs.
     */
    public class Header extends HeaderListAdapter.HeaderItem {

        private final Order order;

        public Header(Order order) {
            this.order = order;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            // A null convertView means there is no recycled view, so the header layout is
            // inflated; otherwise the passed view is filled in place.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.account_order_history_detail_header, null);
            }
            // Address lines are written only when a shipping address exists; without one, the
            // layout's existing text stays.
            if (order.shipping_address != null) {
                ((TextView) convertView.findViewById(R.id.order_history_detail_customer_textview)).setText(order.shipping_address.first_name + " " + order.shipping_address.last_name);
                ((TextView) convertView.findViewById(R.id.order_history_detail_customer_street_textview)).setText(order.shipping_address.address1);
                ((TextView) convertView.findViewById(R.id.order_history_detail_customer_citystate_textview)).setText(order.shipping_address.city + ", " + order.shipping_address.state + " " + order.shipping_address.zip);
            }

            // The payment line needs a billing method, because getPaymentCardDisplayText reads its
            // fields.
            if (order.billing_method != null) {
                ((TextView)convertView.findViewById(R.id.order_history_detail_paymentmethod_textview)).setText(getPaymentCardDisplayText());
            }

            ((CustomFontTextView)convertView.findViewById(R.id.order_history_detail_ordernumber_textview)).setText(order.number);
            ((TextView)convertView.findViewById(R.id.order_history_detail_orderdate_textview)).setText("Ordered on " + mDateFormat.format(order.created_at).toString());
            ((CustomFontTextView)convertView.findViewById(R.id.order_history_detail_orderstatus_textview)).setText(order.state.toUpperCase());
            return convertView;
        }

        /**
         * Builds the payment label from the card type, adding a space and the masked number unless
         * the type is exactly "Android Pay". For example, type "Visa" with masked number
         * "XXXX-1111" gives "Visa XXXX-1111", while "Android Pay" is shown on its own.
         */
        private String getPaymentCardDisplayText() {
            StringBuilder paymentStringBuilder = new StringBuilder(order.billing_method.card_type);

            if (!"Android Pay".equals(order.billing_method.card_type)) {
                paymentStringBuilder.append(" ");
                paymentStringBuilder.append(order.billing_method.masked_number);
            }

            return paymentStringBuilder.toString();
        }
    }

    /**
     * One row per ordered item, showing its photo, name, price with two decimals, quantity and
     * first tracking entry.
     */
    class ListItem extends HeaderListAdapter.ListItem {

        private final OrderItem orderItem;

        public ListItem(OrderItem orderItem) {
            this.orderItem = orderItem;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.account_order_history_detail_item_row, null);
            }
            ImageView imageView = (ImageView)convertView.findViewById(R.id.order_history_detail_item_imageview);
            // Glide loads the photo with a cross-fade and ties the request to the row view.
            Glide.with(convertView).load(orderItem.photo).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);

            ((TextView)convertView.findViewById(R.id.order_history_detail_item_itemname)).setText(orderItem.name);
            ((TextView)convertView.findViewById(R.id.order_history_detail_item_cost)).setText(String.format("$%.2f", Float.valueOf(orderItem.price)));
            ((TextView)convertView.findViewById(R.id.order_history_detail_item_quantity)).setText("Qty: " + orderItem.quantity);

            final TextView trackingTextView = (TextView)convertView.findViewById(R.id.order_history_detail_tracking_textview);
            // Only the first tracking entry is used; a null or empty list leaves tracking null.
            Tracking tracking = null;
            if (orderItem.tracking != null && orderItem.tracking.size() > 0) {
                tracking = orderItem.tracking.get(0);
            }

            if (tracking != null) {
                trackingTextView.setText(tracking.carrier + ": " + tracking.number);
            } else {
                // The text is cleared because a recycled row may still show the previous item's
                // tracking.
                trackingTextView.setText("");
            }

            // Copied into a final local so that the click listener can capture it.
            final Tracking finalTracking = tracking;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without tracking, a tap does nothing. With tracking, ACTION_VIEW on its link
                    // lets the system pick a handler such as a browser.
                    if (finalTracking != null) {
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(finalTracking.link));
                        startActivity(browser);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Price-summary row with a name and an amount formatted to two decimals. For example, an
     * amount of 4.5 shows "$4.50". It is used for the subtotal, the adjustments and the total.
     */
    class AdjustmentListItem extends HeaderListAdapter.SecondaryListItem {
        private final Adjustment adjustment;

        public AdjustmentListItem(Adjustment adjustment) {
            this.adjustment = adjustment;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.account_order_history_detail_adjustment_row, null);
            }

            final TextView name = ((TextView)convertView.findViewById(R.id.order_history_detail_price_name_textview));
            final TextView value = ((TextView)convertView.findViewById(R.id.order_history_detail_price_value_textview));

            name.setText(adjustment.name);
            value.setText(String.format("$%.2f", Float.valueOf(adjustment.amount)));
            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_order_history_detail, container, false);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView listView = (ListView) getView().findViewById(R.id.accountOrderHistoryDetialList);
        Bundle bundle;
        // Missing arguments fall back to an empty bundle, so the "order" lookup finds nothing and
        // the list gets no adapter.
        if (getArguments() != null) {
            bundle = getArguments();
        } else {
            bundle = new Bundle();
        }
        if (bundle.get("order") != null) {
            // AccountOrderHistoryFragment stores the order under "order" with putSerializable, and
            // it is cast back here.
            Order order = (Order) bundle.get("order");
            List<HeaderListAdapter.Item> items = new ArrayList<>();
            items.add(new Header(order));

            for(OrderItem orderItem : order.order_items){
                items.add(new ListItem(orderItem));
            }

            // The subtotal row is built from item_total and always comes before the order's own
            // adjustments; the total row, from order.total, ends the list.
            items.add(new AdjustmentListItem(new Adjustment("Subtotal", order.item_total)));

            for (Adjustment adjustment : order.adjustments) {
                items.add(new AdjustmentListItem(adjustment));
            }

            items.add(new AdjustmentListItem(new Adjustment("Total", order.total)));

            HeaderListAdapter adapter = new HeaderListAdapter(getContext(), 0, items);
            listView.setAdapter(adapter);
        }
    }
}
