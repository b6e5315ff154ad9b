/*
 * Supplies a header row for HeaderListAdapter that inflates the progress layout and stretches it
 * to the ListView's current height.
 */
package com.obtetix;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A list item showing a progress view that fills the list's height
 */
public class ProgressListItem extends HeaderListAdapter.SecondaryHeaderItem {

    private final ListView listView;

    public ProgressListItem(ListView listView) {
        this.listView = listView;
    }

    @Override
    public View getView(LayoutInflater inflater, View view,
                        ViewGroup viewGroup) {

        if (view == null)
            view = inflater.inflate(R.layout.progress, null);

        // The height is read again on each getView, so it follows the list's latest layout size.
        view.setMinimumHeight(this.listView.getHeight());
        return view;
    }
}
