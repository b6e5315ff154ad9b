/*
 * Lists the user's past orders page by page and offers actions on each order and each item.
 * onActivityCreated loads page 1 through TomoService, or reuses orders already held. setOrders
 * then either replaces the list or appends a later page, and an infinite-scroll listener asks for
 * further pages until orders.total_pages is passed. Each order cell nests one view per item with
 * status, estimate and tracking buttons. Options buttons open a SheetMenuFragment whose TomoMenu
 * options are mapped in menuActions to actions, which onSheetMenuOptionSelected runs. Receipt,
 * support and product screens are pushed through MainNavActivity.
 */
package com.obtetix.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.obtetix.AskAboutOrderFragment;
import com.obtetix.HeaderListAdapter;
import com.obtetix.ListActionBarFragment;
import com.obtetix.MainNavActivity;
import com.obtetix.OrderStatus;
import com.obtetix.ProductFragment;
import com.obtetix.R;
import com.obtetix.SheetMenuFragment;
import com.obtetix.TomoMenu;
import com.obtetix.TomoMenuListener;
import com.obtetix.model.Order;
import com.obtetix.model.OrderItem;
import com.obtetix.model.Orders;
import com.obtetix.model.Tracking;
import com.obtetix.util.InfiniteScrollListener;
import com.obtetix.util.Responder;
import com.obtetix.util.TomoService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.functions.Function0;

public class AccountOrderHistoryFragment extends ListActionBarFragment implements TomoMenuListener {

    /**
     * Full month name, unpadded day of month and year, used for the date in each order cell.
     */
    private static final DateFormat mDateFormat = new SimpleDateFormat("MMMM d, y");

    /**
     * Created in initializeOrders; later pages are appended to it through addAll.
     */
    AccountOrderHistoryAdapter adapter;
    /**
     * Orders from the latest full load; its total_pages bounds infinite scrolling. The field stays
     * on the instance, so onActivityCreated can rebuild the list without fetching again.
     */
    Orders orders;

    /**
     * Action for each sheet option, keyed by the TomoMenu object that the option builders create.
     * A new entry is added every time a sheet is built.
     */
    private HashMap<TomoMenu, Function0<Void>> menuActions = new HashMap<>();

    /**
     * Each cell shows the order number, its date, an order options button and one nested view per
     * order item.
     */
    class AccountOrderHistoryAdapter extends ArrayAdapter<Order> {

        public AccountOrderHistoryAdapter(Context context, int resource, List<Order> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View orderHistoryCellView;
            if (convertView == null) {
                orderHistoryCellView = getLayoutInflater().inflate(R.layout.order_history_view, parent, false);
            } else {
                orderHistoryCellView = convertView;
            }

            final Order order = this.getItem(position);
            ((TextView)orderHistoryCellView.findViewById(R.id.order_number_text_view)).setText("#" + order.number);
            ((TextView)orderHistoryCellView.findViewById(R.id.order_date_textview)).setText(mDateFormat.format(order.created_at));

            // The listener is set on every bind, so the button acts on the order now bound to a
            // recycled cell.
            Button orderOptionsButton = orderHistoryCellView.findViewById(R.id.order_options_button);
            orderOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBottomSheetDialog(orderSheetMenu(order));
                }
            });

            LinearLayout orderItemsLinearLayout = ((LinearLayout)orderHistoryCellView.findViewById(R.id.order_items_view));
            // Cleared first because a recycled cell still holds the item views of the order it
            // showed before.
            orderItemsLinearLayout.removeAllViews();
            for(final OrderItem orderItem: order.order_items){
                View itemView = viewForItem(order, orderItem, orderItemsLinearLayout);
                orderItemsLinearLayout.addView(itemView);
            }

            return orderHistoryCellView;
        }

        /**
         * Builds one item view inside an order cell. The photo opens the product sale; the view
         * also holds the name, a shipping status block, the ship category, a "how we ship" link,
         * an options button and one tracking button per tracking entry.
         */
        private View viewForItem(final Order order, final OrderItem item, ViewGroup parent){
            View itemView = getLayoutInflater().inflate(R.layout.order_history_item, null);
            final ImageView itemPhotoImageView = (ImageView) itemView.findViewById(R.id.order_history_item_photo_image_view);
            populateImageViewWithItem(itemPhotoImageView, item);
            itemPhotoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToProductSale(item.product_sale_url);
                }
            });

            TextView itemNameTextView = ((TextView)itemView.findViewById(R.id.order_history_item_tracking_name));
            itemNameTextView.setText(item.name);

            OrderStatus status = OrderStatus.Companion.statusForString(item.shipping_status);
            TextView statusTitleTextView = (TextView)itemView.findViewById(R.id.order_item_status_title);
            TextView statusDescriptionValueTextView = (TextView)itemView.findViewById(R.id.order_history_item_shipping_time_estimation_value_text_view);
            statusTitleTextView.setText(item.estimated_timeframe_descriptor);
            statusDescriptionValueTextView.setText(item.estimated_timeframe_s);
            ImageView statusIconImageView = (ImageView) itemView.findViewById(R.id.order_history_item_shipping_status_image_view);
            TextView statusTextView = (TextView) itemView.findViewById(R.id.order_history_item_shipping_status_text_view);
            // With no status, the title, status text and estimate are removed from the layout,
            // while the icon becomes INVISIBLE and so still takes up its space.
            if (status == null) {
                statusTitleTextView.setVisibility(View.GONE);
                statusTextView.setVisibility(View.GONE);
                statusIconImageView.setVisibility(View.INVISIBLE);
                statusDescriptionValueTextView.setVisibility(View.GONE);
            } else {
                statusIconImageView.setVisibility(View.VISIBLE);
                statusTextView.setVisibility(View.VISIBLE);
                statusIconImageView.setImageDrawable(getResources().getDrawable(status.image()));
                statusTextView.setText(status.title());
                statusTextView.setTextColor(getResources().getColor(status.color()));
                // For statuses whose postShipping() is true, the estimate title and value are
                // hidden; any other status shows them.
                if (status.postShipping()) {
                    statusTitleTextView.setVisibility(View.GONE);
                    statusDescriptionValueTextView.setVisibility(View.GONE);
                } else {
                    statusTitleTextView.setVisibility(View.VISIBLE);
                    statusDescriptionValueTextView.setVisibility(View.VISIBLE);
                }
            }

            TextView shippingCategoryTextView = ((TextView)itemView.findViewById(R.id.order_history_item_shipping_category));
            shippingCategoryTextView.setText(item.estimated_ship_category);

            Button howWeShipButton = ((Button)itemView.findViewById(R.id.order_item_how_we_ship_button));
            howWeShipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showShippingInfoForItem(item);
                }
            });

            Button optionsButton = ((Button)itemView.findViewById(R.id.order_item_options_button));
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBottomSheetDialog(itemSheetMenu(order, item));
                }
            });

            LinearLayout trackingButtonLinearLayout = (LinearLayout)itemView.findViewById(R.id.order_history_tracking_linear_layout);
            // Empties the container, including any children declared in its layout, before one
            // button per tracking entry is added.
            trackingButtonLinearLayout.removeAllViews();

            setTrackingViewsForItem(item, trackingButtonLinearLayout);

            return itemView;
        }

        /**
         * Adds one tracking view per entry; a null list adds none.
         */
        private void setTrackingViewsForItem(OrderItem item, ViewGroup parent) {
            if (item.tracking != null) {
                for (final Tracking tracking : item.tracking) {
                    viewForTrackingStatus(tracking, parent);
                }
            }
        }

        private View viewForTrackingStatus(final Tracking tracking, ViewGroup parent) {
            // Inflated without attaching, so this entry's own button is found, then added.
            View trackingView = getLayoutInflater().inflate(R.layout.order_history_tracking_view, parent, false);
            parent.addView(trackingView);
            Button trackingButton = (Button)trackingView.findViewById(R.id.tracking_button);
            // The label is the carrier and the number separated by a space; a tap opens
            // tracking.link with ACTION_VIEW.
            trackingButton.setText(tracking.carrier + " " + tracking.number);
            trackingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent trackingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tracking.link));
                    startActivity(trackingIntent);
                }
            });
            return trackingView;
        }

        private void populateImageViewWithItem(final ImageView itemImageView, OrderItem item){
            // With no photo, the image view keeps what the freshly inflated layout defines.
            if (item.photo != null) {
                Glide.with(getContext()).load(item.photo).transition(DrawableTransitionOptions.withCrossFade()).into(itemImageView);
            }
        }

        private void showShippingInfoForItem(OrderItem item) {
            // Category and status are lower-cased, with spaces turned into hyphens. For example,
            // category "Made To Order" and status "In Transit" append
            // "?category=made-to-order&status=in-transit" to the how_we_ship_url string.
            String howWeShipUrl = getActivity().getString(R.string.how_we_ship_url) + "?category=" + (item.estimated_ship_category.toLowerCase().replace(" ", "-")) + "&status=" + item.shipping_status.toLowerCase().replace(" ","-");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(howWeShipUrl));
            startActivity(intent);
        }

        /**
         * The menu travels as a Parcelable under "menu", and the sheet is shown in the child
         * fragment manager. This fragment's TomoMenuListener methods handle the result.
         */
        private void showBottomSheetDialog(TomoMenu menu) {
            final SheetMenuFragment bottomSheetDialogFragment = new SheetMenuFragment();
            Bundle args = new Bundle();
            args.putParcelable("menu", menu);
            bottomSheetDialogFragment.setArguments(args);
            bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
        }

        /**
         * Order-level sheet with two options in this order: receipt, then order support.
         */
        private TomoMenu orderSheetMenu(final Order order) {
            TomoMenu menu = new TomoMenu();
            menu.addOption(goToReceiptMenu(order));
            menu.addOption(goToOrderSupportMenuItem(order));
            return menu;
        }

        /**
         * Each option builder creates a titled TomoMenu and registers in menuActions an action
         * that captures this order or item. A selection can then be mapped back to the right
         * target.
         */
        private TomoMenu goToReceiptMenu(final Order order) {
            TomoMenu menu = new TomoMenu("Receipt");
            menuActions.put(menu, new Function0<Void>() {
                @Override
                public Void invoke() {
                    goToReceipt(order);
                    return null;
                }
            });
            return menu;
        }

        private TomoMenu goToOrderSupportMenuItem(final Order order) {
            TomoMenu menu = new TomoMenu("Ask about this order");
            menuActions.put(menu, new Function0<Void>() {
                @Override
                public Void invoke() {
                    goToOrderSupport(order);
                    return null;
                }
            });
            return menu;
        }

        /**
         * Item-level sheet with three options in this order: shipping info, item support, buy
         * again.
         */
        private TomoMenu itemSheetMenu(final Order order, final OrderItem item) {
            TomoMenu menu = new TomoMenu();
            menu.addOption(showShippingInfoMenuItem(item));
            menu.addOption(goToItemSupportMenuItem(order, item));
            menu.addOption(goToProductSaleMenuItem(item.product_sale_url));
            return menu;
        }

        private TomoMenu showShippingInfoMenuItem(final OrderItem item) {
            TomoMenu menu = new TomoMenu("Shipping & Returns");
            menuActions.put(menu, new Function0<Void>() {
                @Override
                public Void invoke() {
                    showShippingInfo(item);
                    return null;
                }
            });
            return menu;
        }

        private TomoMenu goToItemSupportMenuItem(final Order order, final OrderItem item) {
            TomoMenu menu = new TomoMenu("Ask about this item");
            menuActions.put(menu, new Function0<Void>() {
                @Override
                public Void invoke() {
                    goToItemSupport(order, item);
                    return null;
                }
            });
            return menu;
        }

        private TomoMenu goToProductSaleMenuItem(final String productSaleURL) {
            TomoMenu menu = new TomoMenu("Buy it again");
            menuActions.put(menu, new Function0<Void>() {
                @Override
                public Void invoke() {
                    goToProductSale(productSaleURL);
                    return null;
                }
            });
            return menu;
        }

        private void buyProductSaleAgain(int selectedItem) {
        }

        /**
         * Pushes the receipt screen with the order as a Serializable under "order", the key
         * AccountOrderHistoryDetailFragment reads.
         */
        private void goToReceipt(Order order) {
            MainNavActivity mna = (MainNavActivity)getActivity();
            AccountOrderHistoryDetailFragment fragment = new AccountOrderHistoryDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("order", order);
            fragment.setArguments(bundle);
            mna.pushFragment(fragment);
        }

        /**
         * Support screens get the order as a Parcelable under "order"; item support also adds the
         * item under "order_item".
         */
        private void goToOrderSupport(Order order) {
            MainNavActivity mna = (MainNavActivity)getActivity();
            AskAboutOrderFragment fragment = new AskAboutOrderFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("order", order);
            fragment.setArguments(bundle);
            mna.pushFragment(fragment);
        }

        private void showShippingInfo(OrderItem item) {
            // A plain Dialog whose content comes from shippingInfoView. The transparent window
            // background leaves only the popup layout's own background visible.
            final Dialog sheetDialog = new Dialog(getActivity());
            sheetDialog.setContentView(shippingInfoView(item, sheetDialog));
            sheetDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            sheetDialog.show();
        }

        private void goToItemSupport(Order order, OrderItem orderItem) {
            MainNavActivity mna = (MainNavActivity)getActivity();
            AskAboutOrderFragment fragment = new AskAboutOrderFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("order", order);
            bundle.putParcelable("order_item", orderItem);
            fragment.setArguments(bundle);
            mna.pushFragment(fragment);
        }
        private void goToProductSale(String productSaleUrl) {
            MainNavActivity mna = (MainNavActivity)getActivity();
            ProductFragment fragment = new ProductFragment();
            Bundle bundle = new Bundle();
            bundle.putString(ProductFragment.PRODUCT_URL_EXTRA_KEY, productSaleUrl);
            fragment.setArguments(bundle);
            mna.pushFragment(fragment);
        }

        /**
         * Builds the popup with one row per two-element shipping detail; the "got it" button
         * dismisses the dialog passed in.
         */
        private View shippingInfoView(OrderItem item, final Dialog dialog) {
            View view = getLayoutInflater().inflate(R.layout.shipping_info_popup, null, false);
            LinearLayout shippingDetailLinearLayout = (LinearLayout)view.findViewById(R.id.shipping_detail_linear_layout);
            for (List<String> detailItem : item.shipping_details) {
                View detailView = shippingDetailViewForDetail(detailItem, shippingDetailLinearLayout);
                // Details without exactly a title and a value produce no view
                if (detailView != null) {
                    shippingDetailLinearLayout.addView(detailView);
                }
            }

            Button gotItButton = (Button)view.findViewById(R.id.got_it_button);
            gotItButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            return view;
        }

        private View shippingDetailViewForDetail(List<String> detail, ViewGroup parent) {
            // A detail is read as a title at index 0 and a value at index 1. For example, ["Ships
            // from", "Warehouse"] gives title "Ships from" and value "Warehouse".
            if (detail.size() == 2) {
                View view = getLayoutInflater().inflate(R.layout.shipping_detail, parent, false);
                TextView titleTextView = (TextView)view.findViewById(R.id.shipping_detail_title_text_view);
                TextView valueTextView = (TextView)view.findViewById(R.id.shipping_detail_value_text_view);
                titleTextView.setText(detail.get(0));
                valueTextView.setText(detail.get(1));
                return view;
            }
            else {
                return null;
            }
        }
    }

    /**
     * Single placeholder row, used when the loaded orders list is empty.
     */
    private class EmptyItem extends HeaderListAdapter.ListItem {
        private final String text;

        public EmptyItem(String text) {
            this.text = text;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.empty_item, null);
            }

            ((TextView)convertView.findViewById(R.id.empty_item_textview)).setText(text);
            // The minimum height equals the fragment root view's height, so the message fills the
            // visible list area.
            convertView.setMinimumHeight(AccountOrderHistoryFragment.this.getView().getHeight());
            return convertView;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clears any loading state before deciding whether to fetch.
        finishLoading();

        // Orders already held are shown again with reload true, which rebuilds the adapter on the
        // new view without a request.
        if (orders == null) {
            fetchOrdersForPage(1, true);
        } else {
            setOrders(orders, true);
        }
    }

    private void fetchOrdersForPage(final int page, final boolean reload) {
        // Only later pages show the loading state; page 1 is fetched without calling startLoading.
        if (page > 1) {
            startLoading();
        }

        TomoService.getInstance().fetchOrders(new Responder<Orders>(getActivity()) {
            // Both outcomes end loading; a failure then falls through to Responder's own failure
            // handling.
            @Override public void success(Orders orders) {
                finishLoading();
                setOrders(orders, reload);
            }

            @Override public void failure(String message) {
                finishLoading();
                super.failure(message);
            }
        }, page);
    }

    private void setOrders(Orders orders, boolean reload) {
        // Page 1 is loaded with reload true and replaces everything. Pages from scrolling come
        // with reload false and are appended once orders are held.
        if (reload || this.orders == null) {
            initializeOrders(orders);
        } else {
            // ArrayAdapter keeps the list it was built with, so addAll also grows
            // this.orders.orders.
            adapter.addAll(orders.orders);
        }
    }

    private void initializeOrders(Orders orders) {
        this.orders = orders;
        // A non-empty list gets the order adapter, item clicks and paging. An empty one gets a
        // single EmptyItem with no dividers. Both paths only act while the fragment's view exists.
        if (this.orders.orders.size() > 0) {
            if (getView() != null) {
                adapter = new AccountOrderHistoryAdapter(getContext(), 0, this.orders.orders);
                getListView(getView()).setAdapter(adapter);
                getListView(getView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        MainNavActivity mna = (MainNavActivity) getActivity();
                        AccountOrderHistoryDetailFragment fragment = new AccountOrderHistoryDetailFragment();
                        Bundle bundle = new Bundle();
                        // The order at the clicked position is passed as a Serializable under
                        // "order", the same way goToReceipt passes it.
                        bundle.putSerializable("order", (Order) getListView(getView()).getAdapter().getItem(position));
                        fragment.setArguments(bundle);
                        mna.pushFragment(fragment);
                    }
                });

                setOnScrollListener(getListView(getView()));
            }
        } else{
            List<HeaderListAdapter.Item> items = new ArrayList<>();
            items.add(new EmptyItem("You Currently Do Not Have Any Orders"));
            if (getView() != null) {
                getListView(getView()).setAdapter(new HeaderListAdapter(getContext(), 0, items));
                getListView(getView()).setDivider(null);
            }
        }
    }

    private void setOnScrollListener(ListView listView) {
        listView.setOnScrollListener(new InfiniteScrollListener(5) {
            @Override public void loadMore(int page, int totalItemsCount) {
                // Paging stops at the page count from the held response. For example, with
                // total_pages 3, a request for page 4 returns without fetching.
                if (page > orders.total_pages) {
                    return;
                }
                fetchOrdersForPage(page, false);
            }
        });
    }

    @Override
    public void onSheetMenuCanceled() {
        Log.d("", "Canceled");
    }

    @Override
    public void onSheetMenuOptionSelected(TomoMenu menu) {
        // Runs the action registered for the chosen option, looked up by the TomoMenu object as
        // the HashMap key.
        menuActions.get(menu).invoke();
    }

    @Override
    public void onSheetMenuCategorySelected(String category) {
    }
}
