/*
 * Row that shows one plain string, such as a popular term, in the shared brand/category row
 * layout. It attaches the caller's click listener to the whole row, and each getView call inflates
 * a new view.
 */
package com.obtetix;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class NewPopularRightNowItem extends HeaderListAdapter.ListItem {
    // ---- CONSTANTS -
    private final String EMPTY = "";
    private final Integer PLUS_HEIGHT = 80;

    private final String item;
    private final View.OnClickListener onClickListener;
    private final Activity activity;

    public NewPopularRightNowItem (String item, View.OnClickListener onClickListener, Activity activity) {
        this.item = item;
        this.onClickListener = onClickListener;
        this.activity = activity;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.algolia_result_brand_category_item, parent, false);
        return setupNewRecentSearchItem(view, this.item);
    }

    private View setupNewRecentSearchItem(View view, String item) {
        TextView description = view.findViewById(R.id.item_description);

        // A null item leaves the description at its inflated text and visibility; the listener is
        // attached either way.
        if ((item != null) && (item != null)) {
            description.setVisibility(View.VISIBLE);
            description.setText(item);
        }

        view.setOnClickListener(this.onClickListener);
        return view;
    }
}
