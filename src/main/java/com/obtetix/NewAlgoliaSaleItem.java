/*
 * Search-result row that shows up to two sales side by side in the product result layout. Each
 * present sale gets an image picked from its photo sizes, an upper-case name and a fixed zero
 * price. Tapping a half broadcasts GO_TO_SALE_SCREEN_DELEGATE with that sale through
 * LocalBroadcastManager.
 */
package com.obtetix;

import android.content.Intent;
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
import com.obtetix.model.Sale;

import java.text.DecimalFormat;

class NewAlgoliaSaleItem extends HeaderListAdapter.ListItem {
    // ---- CONSTANTS -
    private final String EMPTY = "";
    private final String DEFAULT_IMAGE = "badge.png";
    private final String SEE_ALL_PRODUCTS = "SEE_ALL_PRODUCTS";
    private final String GO_TO_SALE_SCREEN_DELEGATE = "GO_TO_SALE_SCREEN_DELEGATE";

    private final Point saleSize;
    private final Sale leftSide, rightSide;

    public NewAlgoliaSaleItem (Sale leftSide, Sale rightSide, Point saleSize) {
        this.leftSide = leftSide;
        this.rightSide = rightSide;
        this.saleSize = saleSize;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        View v = inflater.inflate(R.layout.algolia_result_item, parent, false);
        // Both halves go through setupSale; a null sale leaves its half as inflated, with nothing
        // filled in.
        setupSale(this.leftSide, v.findViewById(R.id.product_item_left), v);
        setupSale(this.rightSide, v.findViewById(R.id.product_item_right), v);
        return v;
    }

    private void setupSale(final Sale sale, View view, View v){
        if (sale != null) {
            ImageView imageView = view.findViewById(R.id.product_imageview);
            imageView.setImageBitmap(null);
            imageView.setTag(sale.name);

            String url;

            // sale.photos must be non-null. The order of preference is medium_wide, then
            // medium_half, then large, each used only if non-empty, and otherwise EMPTY.
            if ((sale.photos.medium_wide != null) && sale.photos.medium_wide.length() > 0) {
                url = sale.photos.medium_wide;
            } else if (
                    (sale.photos.medium_half != null) &&
                            (sale.photos.medium_half.length() > 0)
                    ) {
                url = sale.photos.medium_half;
            } else if (
                    (sale.photos.large != null) &&
                            (sale.photos.large.length() > 0)
                    ) {
                url = sale.photos.large;
            } else {
                url = EMPTY;
            }

            // Pixel size from saleSize; these params replace the layout's own.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(this.saleSize.x, this.saleSize.y));
            Glide
                    .with(v)
                    .load(url)
                    .into(imageView);
            imageView.setVisibility(View.VISIBLE);

            TextView title = view.findViewById(R.id.product_textview);
            // sale.name must be non-null, since it is upper-cased directly.
            title.setText(sale.name.toUpperCase());
            title.setVisibility(View.VISIBLE);

            final TextView price = view.findViewById(R.id.product_price);
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            // Always formats 0.0, and with pattern #.00 the text reads "$.00".
            price.setText("$" + decimalFormat.format(Double.parseDouble("0.00")));
            price.setVisibility(View.VISIBLE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View currentView) {
                    Intent goToProductDetail = new Intent(GO_TO_SALE_SCREEN_DELEGATE);
                    // The cast requires Sale to implement Parcelable; otherwise the tap throws
                    // ClassCastException.
                    goToProductDetail.putExtra(GO_TO_SALE_SCREEN_DELEGATE, (Parcelable) sale);
                    LocalBroadcastManager.getInstance(currentView.getContext()).sendBroadcast(goToProductDetail);
                }
            });

            view.setVisibility(View.VISIBLE);
        }
    }
}
