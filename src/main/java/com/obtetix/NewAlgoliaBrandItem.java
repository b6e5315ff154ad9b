/*
 * Search-result row for one brand. getView inflates the shared brand/category row layout, fills
 * its description with the brand name, highlights filterString in it through Utils and wires the
 * caller's click listener. Every call inflates a fresh view, and convertView is never reused.
 */
package com.obtetix;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetix.algolia.BrandData;
import com.obtetix.util.Utils;

class NewAlgoliaBrandItem extends HeaderListAdapter.ListItem {
    // ---- CONSTANTS -
    private final String EMPTY = "";

    private TextView  nameTextView;
    private final Point brandSize;
    private final BrandData brand;
    private final String filterString;
    private final View.OnClickListener onClickListener;

    public NewAlgoliaBrandItem (BrandData brand, String filterString, Point brandSize, View.OnClickListener onClickListener) {
        this.brand = brand;
        this.filterString = filterString;
        this.brandSize = brandSize;
        this.onClickListener = onClickListener;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.algolia_result_brand_category_item, parent, false);

        // Kept in a field, so it always refers to the view from the latest getView call.
        this.nameTextView = (TextView)view.findViewById(R.id.item_description);

        if (nameTextView != null) {
            // With a null brand name the text stays as inflated and no click listener is set, so
            // that row does not respond to taps.
            if (brand.getBrand() != null) {
                this.nameTextView.setText(this.brand.getBrand());
                Utils.setHighLightedText(nameTextView, this.filterString, view.getContext());
                view.setOnClickListener(this.onClickListener);
            }
        }

        return view;
    }
}
