/*
 * A list row that wraps a code and name pair, showing only the second value and handing back the
 * whole pair through getPair.
 */
package com.obtetix.checkout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetix.HeaderListAdapter;
import com.obtetix.R;
import com.obtetix.model.ParcelablePair;

public class PairItem extends HeaderListAdapter.ListItem {

    private final ParcelablePair<String, String> pair;

    public PairItem(ParcelablePair<String, String> pair) {
        this.pair = pair;
    }

    public ParcelablePair<String, String> getPair() {
        return pair;
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View convertView, ViewGroup viewGroup) {
        View view = convertView != null ? convertView : layoutInflater.inflate(R.layout.picker_row, null);

        ((TextView) view.findViewById(R.id.picker_textview)).setText(pair.second);

        return view;
    }

    /**
     * All pair rows report view type 0, so they share recycled picker_row views.
     */
    @Override
    public int getViewType() {
        return 0;
    }
}
