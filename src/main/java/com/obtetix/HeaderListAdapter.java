/*
 * An ArrayAdapter whose rows render themselves: each Item reports a view type and builds its own
 * view. The adapter forwards getItemViewType and getView to the item at that position. View types
 * are ordinals of RowType, and each abstract base class fixes one of them, leaving getView to its
 * subclasses.
 */
package com.obtetix;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class HeaderListAdapter extends ArrayAdapter<HeaderListAdapter.Item> {

    /**
     * The same list that is handed to ArrayAdapter, exposed through getItems.
     */
    private final List<Item> items;

    public HeaderListAdapter(Context context, int layoutId, List<Item> items) {
        super(context, layoutId, items);
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }

    @Override
    public int getViewTypeCount() {
        // There are six types, one per RowType. An item's getViewType must stay below this count,
        // which holds while items return RowType ordinals.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed through unchecked. ListView recycles only rows of the same view
        // type, so the item may reuse it as its own layout.
        return getItem(position).getView(LayoutInflater.from(getContext()), convertView, parent);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        super.registerDataSetObserver(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        super.unregisterDataSetObserver(dataSetObserver);
    }

    public enum RowType {
        /**
         * Reordering these constants changes the ordinals that ListView uses to match recycled
         * rows.
         */
        LIST_ITEM, HEADER_ITEM, SECONDARY_LIST_ITEM, TERTIARY_LIST_ITEM, QUATERNARY_LIST_ITEM, SECONDARY_HEADER_ITEM
    }

    public interface Item {
        public int getViewType();
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent);
    }

    public static abstract class ListItem implements Item {
        @Override
        public int getViewType() {
            return RowType.LIST_ITEM.ordinal();
        }
    }

    public static abstract class TertiaryListItem implements Item {
        @Override
        public int getViewType() {
            return RowType.TERTIARY_LIST_ITEM.ordinal();
        }
    }

    public static abstract class QuaternaryListItem implements Item {
        @Override
        public int getViewType() {
            return RowType.QUATERNARY_LIST_ITEM.ordinal();
        }
    }

    public static abstract class SecondaryListItem implements Item {
        @Override
        public int getViewType() {
            return RowType.SECONDARY_LIST_ITEM.ordinal();
        }
    }

    public static abstract class HeaderItem implements Item {
        @Override
        public int getViewType() {
            return RowType.HEADER_ITEM.ordinal();
        }
    }

    public static abstract class SecondaryHeaderItem implements Item {
        @Override
        public int getViewType() {
            return RowType.SECONDARY_HEADER_ITEM.ordinal();
        }
    }
}
