/*
 * Search-result row that works in one of two modes chosen at construction: a "see all N results"
 * button row, or a row of up to two products side by side. Each product half gets an image chosen
 * from its photo fields, a highlighted upper-case name and a dollar price. Tapping a half
 * broadcasts GO_TO_PRODUCT_SCREEN_DELEGATE with that product. Rows talk through
 * LocalBroadcastManager: the button sends BOTTOM_NAVIGATION_NOTIFY, then SEE_ALL_PRODUCTS, and
 * every row registered for SEE_ALL_PRODUCTS updates its own button from the LOAD_MORE_BUTTON
 * extra.
 */
package com.obtetix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.obtetix.model.Product;
import com.obtetix.util.CustomFontButton;
import com.obtetix.util.TomoExceptionLogger;
import com.obtetix.util.Utils;

import java.text.DecimalFormat;

class NewAlgoliaProductItem extends HeaderListAdapter.ListItem {
    // ---- CONSTANTS -
    private final String EMPTY = "";
    /**
     * These action strings double as the extra keys in the intents this row sends and listens for.
     */
    private final String BOTTOM_NAVIGATION_NOTIFY = "BOTTOM_NAVIGATION_NOTIFY";
    private final String SEE_ALL_PRODUCTS = "SEE_ALL_PRODUCTS";
    private final String LOAD_MORE_BUTTON = "LOAD_MORE_BUTTON";
    private final String GO_TO_PRODUCT_SCREEN_DELEGATE = "GO_TO_PRODUCT_SCREEN_DELEGATE";

    /**
     * Set only in button mode, on each getView call; it stays null in product mode, so the
     * receiver then does nothing.
     */
    CustomFontButton loadMoreButton;
    private final Point productSize;
    private final Product leftSide, rightSide;
    private final String filterString;
    private final Boolean loadMoreButtons;
    private final int listSize;
    private final Context context;

    /**
     * Receives SEE_ALL_PRODUCTS broadcasts once getView registers it; any exception while updating
     * the button is logged, not thrown.
     */
    private BroadcastReceiver notifyLoadMoreButton = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing extra reads as false and hides the button. The intent from
                // seeAllProducts carries only a SEE_ALL_PRODUCTS extra, so it hides every
                // registered button.
                boolean notify = intent.getBooleanExtra(LOAD_MORE_BUTTON, false);
                if (loadMoreButton != null) {
                    loadMoreButton.setVisibility(notify ? View.VISIBLE : View.GONE);
                }
            } catch (Exception e) {
                TomoExceptionLogger.INSTANCE.logException(e);
            }
        }
    };

    /**
     * loadMoreButtons picks the mode and listSize is read only in button mode. context serves both
     * broadcast registration and name highlighting.
     */
    public NewAlgoliaProductItem (Product leftSide, Product rightSide, String filterString, Point productSize, Boolean loadMoreButtons, int listSize, Context context) {
        this.leftSide = leftSide;
        this.rightSide = rightSide;
        this.filterString = filterString;
        this.productSize = productSize;
        this.loadMoreButtons = loadMoreButtons;
        this.listSize = listSize;
        this.context = context;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        View v = inflater.inflate(R.layout.algolia_result_item, parent, false);

        // The Boolean is unboxed here, so a null loadMoreButtons throws NullPointerException.
        if (this.loadMoreButtons) {
            this.loadMoreButton = (CustomFontButton)v.findViewById(R.id.reload_more_items);
            if (this.loadMoreButton != null) {
                // Example: listSize 5 shows "See all 5 results". With listSize 4 or less the
                // button stays hidden, though its text is still set.
                this.loadMoreButton.setVisibility((this.listSize > 4) ? View.VISIBLE : View.GONE);
                this.loadMoreButton.setText(String.format("See all %s results", this.listSize));
                this.loadMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Broadcasts with notify false, then hides this row's button at once
                        // rather than waiting for the asynchronous SEE_ALL_PRODUCTS delivery.
                        seeAllProducts(false, view);
                        loadMoreButton.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            // setupProduct skips a null product, so a null leftSide leaves the left half as
            // inflated.
            View leftContainer    = v.findViewById(R.id.product_item_left);
            setupProduct(this.leftSide, leftContainer, v);

            View rightContainer   = v.findViewById(R.id.product_item_right);
            if (this.rightSide != null) {
                rightContainer.setVisibility(View.VISIBLE);
                setupProduct(this.rightSide, rightContainer, v);
            } else {
                // INVISIBLE keeps the empty right half's space in the row instead of collapsing
                // it.
                rightContainer.setVisibility(View.INVISIBLE);
            }
        }

        // Registered in both modes, so any row can react to SEE_ALL_PRODUCTS. A row built again
        // replaces its earlier registration instead of adding one more.
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(notifyLoadMoreButton);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(notifyLoadMoreButton, new IntentFilter(SEE_ALL_PRODUCTS));
        return v;
    }

    /**
     * view is the half container to fill; v is the whole row, used only to scope the Glide load.
     */
    private void setupProduct(final Product product, View view, View v) {
        if (product != null) {
            ImageView image = (ImageView)view.findViewById(R.id.product_imageview);
            image.setImageBitmap(null);
            image.setTag(product.name);

            String photo;
            // Photo preference: a non-empty default_photo, then the first photos_full entry's
            // url_medium, then the first photos entry, and otherwise an empty string.
            if ((product.default_photo != null) && product.default_photo.length() > 0) {
                photo = product.default_photo;
            } else if (
                    (product.photos_full != null) &&
                            (product.photos_full.size() > 0)
                    ) {
                photo = product.photos_full.get(0).url_medium;
            } else if (
                    (product.photos != null) &&
                            (product.photos.size() > 0)
                    ) {
                photo = product.photos.get(0);
            } else {
                photo = "";
            }

            // Fixed pixel size from productSize; new LinearLayout params replace whatever the
            // layout set.
            image.setLayoutParams(new LinearLayout.LayoutParams(this.productSize.x, this.productSize.y));
            Glide
                .with(v)
                .load(photo)
                .into(image);
            image.setVisibility(View.VISIBLE);

            TextView name = (TextView)view.findViewById(R.id.product_textview);
            // product.name must be non-null. It is upper-cased before Utils highlights
            // filterString in it.
            name.setText(product.name.toUpperCase());
            Utils.setHighLightedTextForProduct(name, this.filterString, this.context);
            name.setVisibility(View.VISIBLE);

            TextView price = (TextView)view.findViewById(R.id.product_price);
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            // price must be a numeric string: "12.5" becomes "$12.50", and "0.5" becomes "$.50"
            // because # drops a zero integer part. A null or non-numeric price throws out of
            // getView.
            price.setText("$" + decimalFormat.format(Double.parseDouble(product.price)));
            price.setVisibility(View.VISIBLE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View currentView) {
                    Intent goToProductDetail = new Intent(GO_TO_PRODUCT_SCREEN_DELEGATE);
                    // The cast requires Product to implement Parcelable; otherwise the tap throws
                    // ClassCastException.
                    goToProductDetail.putExtra(GO_TO_PRODUCT_SCREEN_DELEGATE, (Parcelable) product);
                    LocalBroadcastManager.getInstance(currentView.getContext()).sendBroadcast(goToProductDetail);
                }
            });

            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends two local broadcasts in order: BOTTOM_NAVIGATION_NOTIFY carrying notify, then
     * SEE_ALL_PRODUCTS carrying true under its own key.
     */
    private void seeAllProducts(boolean notify, View view) {
        Intent notifyBottomNavigationIntent = new Intent(BOTTOM_NAVIGATION_NOTIFY);
        notifyBottomNavigationIntent.putExtra(BOTTOM_NAVIGATION_NOTIFY, notify);
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(notifyBottomNavigationIntent);

        Intent intent = new Intent(SEE_ALL_PRODUCTS);
        intent.putExtra(SEE_ALL_PRODUCTS, true);

        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
    }
}
