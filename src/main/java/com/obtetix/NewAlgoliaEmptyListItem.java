/*
 * Placeholder row shown when a search returns nothing. It inflates the empty-list layout on a
 * transparent background and sets a fixed message with 80-pixel margins above and below. It wires
 * the reload button to the caller's listener and hides the whole row on later result pages of an
 * Algolia search.
 */
package com.obtetix;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtetix.util.CustomFontButton;

class NewAlgoliaEmptyListItem extends HeaderListAdapter.ListItem {
    private final View.OnClickListener onClickListener;
    private final Boolean isSearchingWithAlgolia;
    private final int page;

    public NewAlgoliaEmptyListItem(View.OnClickListener onClickListener, boolean isSearchingWithAlgolia, int page){
        this.onClickListener = onClickListener;
        this.isSearchingWithAlgolia = isSearchingWithAlgolia;
        this.page = page;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        View emptyView = inflater.inflate(R.layout.empty_list_view, parent, false);
        emptyView.setBackgroundColor(Color.TRANSPARENT);

        TextView emptyText = (TextView)emptyView.findViewById(R.id.empty_list_text_view);
        if (emptyText != null) {
            emptyText.setText("No items match your search.");
            // The cast requires the text view's parent to be a LinearLayout; margin values are in
            // pixels.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)emptyText.getLayoutParams();
            layoutParams.topMargin = 80;
            layoutParams.bottomMargin = 80;
            emptyText.setLayoutParams(layoutParams);
        }

        CustomFontButton reloadButton = (CustomFontButton)emptyView.findViewById(R.id.empty_list_reload_button);
        if (reloadButton != null) {
            reloadButton.setOnClickListener(this.onClickListener);
        }

        // Example: while searching, page 0 shows the row and page 2 hides it; when not searching,
        // the row shows on any page.
        if (this.isSearchingWithAlgolia && (this.page > 0)) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        return emptyView;
    }
}
