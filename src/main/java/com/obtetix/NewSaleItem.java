/*
 * Row for one sale in a feed, built in one of two shapes chosen by sale.isStore(). One is a
 * product-style card with name, tagline, countdown and image; the other is a store card with an
 * image scaled to a fixed aspect ratio, plus store name and tagline. Both inflate the same
 * new_sale layout and hide both sub-layouts, then the chosen setup method reveals its own. Images
 * load through Glide with a cross-fade, and every card uses the caller's click listener.
 */
package com.obtetix;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.obtetix.model.Sale;

class NewSaleItem extends HeaderListAdapter.ListItem {
    // ---  CONSTANTS  -
    private final String EMPTY = "";
    private final Integer PLUS_HEIGHT = 80;

    private final Point saleSize;
    private final Sale sale;
    private final View.OnClickListener onClickListener;
    private final Activity activity;

    // --- CONSTRUCTOR --
    public NewSaleItem (Sale sale, Point saleSize, View.OnClickListener onClickListener, Activity activity) {
        this.sale = sale;
        this.saleSize = saleSize;
        this.onClickListener = onClickListener;
        this.activity = activity;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (!sale.isStore()) {
            View sale = inflater.inflate(R.layout.new_sale, parent, false);
            // Both sub-layouts start hidden so that only the one the setup method reveals is
            // shown.
            sale.findViewById(R.id.new_sale_product_item_layout).setVisibility(View.GONE);
            sale.findViewById(R.id.new_sale_store_layout).setVisibility(View.GONE);

            return setupNewSaleProductItem(sale);
        } else {
            View store = inflater.inflate(R.layout.new_sale, parent, false);
            store.findViewById(R.id.new_sale_product_item_layout).setVisibility(View.GONE);
            store.findViewById(R.id.new_sale_store_layout).setVisibility(View.GONE);

            return this.setupNewSaleStore(store, this.sale);
        }
    }

    private View setupNewSaleProductItem(View view) {
        view.findViewById(R.id.new_sale_product_item_layout).setVisibility(View.VISIBLE);

        // NAME
        TextView name = (TextView)view.findViewById(R.id.sales_name);
        // The name is upper-cased; a null name leaves the text view as inflated.
        if ((name != null) && (this.sale.name != null)) {
            name.setText((this.sale.name == null ? EMPTY : this.sale.name.toUpperCase()));
        }

        // TAG LINE
        TextView tagLine = (TextView)view.findViewById(R.id.sales_tagline);
        if (tagLine != null) {
            tagLine.setText((this.sale.tagline != null ? this.sale.tagline : EMPTY));
        }

        // SALE ENDING TEXT VIEW
        TextView saleEnd = (TextView)view.findViewById(R.id.new_sale_ending_textview);
        if (saleEnd != null) {
            String ending = "Sale ends in ";
            // The text is "Sale ends in " followed by endingShortTimeText(). It and the clock icon
            // are hidden together when shouldHideSaleEnd() is true.
            saleEnd.setText( ending + this.sale.endingShortTimeText());
            saleEnd.setVisibility(this.sale.shouldHideSaleEnd() ? View.GONE : View.VISIBLE);
        }

        // CLOCK ICON
        ImageView clock = (ImageView)view.findViewById(R.id.new_sale_clock);
        if (clock != null) {
            clock.setVisibility((this.sale.shouldHideSaleEnd() ? View.GONE : View.VISIBLE));
        }

        // IMAGE
        final ImageView imageView = (ImageView)view.findViewById(R.id.sales_image_view);
        if (imageView != null) {
            String url;

            imageView.setImageBitmap(null);
            // Always medium_half, with no fallback, so sale.photos must be non-null. The URL also
            // becomes the image's tag.
            url = this.sale.photos.medium_half;

            imageView.setTag(url);
            // Width and height come straight from saleSize, in pixels.
            imageView.getLayoutParams().height = this.saleSize.y;
            imageView.getLayoutParams().width = this.saleSize.x;

            Glide
                    .with(view)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        }

        view.setOnClickListener(this.onClickListener);

        return view;
    }

    /**
     * Views here are used without null checks, so the new_sale layout must provide
     * sales_store_image_view, plus store_name and store_tagline whenever those sale fields are
     * set.
     */
    private View setupNewSaleStore(View view, Sale newSale) {
        final ImageView imageView;
        String url;

        view.findViewById(R.id.new_sale_store_layout).setVisibility(View.VISIBLE);

        // IMAGE
        imageView = (ImageView)view.findViewById(R.id.sales_store_image_view);

        imageView.setImageBitmap(null);
        url = newSale.photos.medium_half;

        imageView.setTag(url);
        imageView.getLayoutParams().width = this.saleSize.x;
        // Height keeps a 460:360 ratio to the width. A width of 920 gives 2.0 * 360 = 720, and
        // 1000 gives 782.6, truncated to 782.
        Point newSize = new Point(this.saleSize.x, (int)((float)(this.saleSize.x / 460f) * 360f));
        imageView.getLayoutParams().height = newSize.y;

        Glide
            .with(view)
            .load(url)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(imageView);

        view.setOnClickListener(this.onClickListener);

        if (newSale.related_store_name != null) {
            TextView storeName = (TextView)view.findViewById(R.id.store_name);
            // Upper-cased with each space turned into a line break, so "Blue Shop" shows as BLUE
            // and SHOP on two lines.
            storeName.setText(newSale.related_store_name.toUpperCase().replace(" ", "\n"));
        }

        // A null store tagline leaves the text view as inflated.
        if (newSale.related_store_tag_line != null) {
            TextView storeTag = (TextView)view.findViewById(R.id.store_tagline);
            storeTag.setText(newSale.related_store_tag_line);
        }

        return view;
    }
}
