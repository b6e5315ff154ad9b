/*
 * Search-result row for one category, using the same row layout as brand results. getView puts the
 * category name into the description, highlights filterString in it through Utils and attaches the
 * caller's click listener. Each call inflates a fresh view and ignores convertView.
 */
package com.obtetix;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetix.algolia.CategoryData;
import com.obtetix.util.Utils;

class NewAlgoliaCategoryItem extends HeaderListAdapter.ListItem {
    // ---- CONSTANTS -
    private final String EMPTY = "";

    private final Point categorySize;
    private final CategoryData category;
    private final String filterString;
    private final View.OnClickListener onClickListener;

    public NewAlgoliaCategoryItem (CategoryData category, String filterString, Point categorySize, View.OnClickListener onClickListener) {
        this.category = category;
        this.filterString = filterString;
        this.categorySize = categorySize;
        this.onClickListener = onClickListener;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        View v = inflater.inflate(R.layout.algolia_result_brand_category_item, parent, false);

        TextView description = (TextView)v.findViewById(R.id.item_description);

        if (description != null) {
            // A null category name leaves the description as inflated and skips highlighting.
            if (category.getCategory() != null) {
                description.setText((category.getCategory() == null ? EMPTY : category.getCategory()));
                Utils.setHighLightedText(description, this.filterString, v.getContext());
            }
        }

        // Set outside the null checks, so the row is clickable even when the name is missing.
        v.setOnClickListener(this.onClickListener);
        return v;
    }
}
