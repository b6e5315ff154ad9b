/*
 * An adapter for PairItem lists that can be narrowed by a case-insensitive substring of each
 * pair's display name. Filter work runs off the main thread. publishResults stores the matches in
 * filteredItems, and getCount and getItem read that list instead of the full one while it holds
 * entries.
 */
package com.obtetix.checkout;

import android.content.Context;
import android.widget.Filter;

import com.obtetix.HeaderListAdapter;
import com.obtetix.util.IPredicate;
import com.obtetix.util.Utils;

import java.util.List;

public class FilterablePairItemAdapter extends HeaderListAdapter {

    /**
     * Null until the first filter pass publishes, then replaced by each new result.
     */
    private List<PairItem> filteredItems;

    public FilterablePairItemAdapter(Context context, int resource, List<Item> items) {
        super(context, resource, items);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {
                List<HeaderListAdapter.Item> filtered = Utils.filterList(getItems(), new IPredicate<Item>() {
                    @Override
                    public boolean apply(Item in) {
                        PairItem pi = (PairItem) in;
                        // Only the second element of the pair, the display name, is searched;
                        // typing "us" does not match "United States", because the code is not
                        // checked.
                        return pi.getPair().second.toLowerCase().contains(constraint.toString().toLowerCase());
                    }
                });

                FilterResults results = new FilterResults();
                results.count = filtered.size();
                results.values = filtered;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The unchecked cast holds because performFiltering only ever stores a list of
                // PairItem-backed items here.
                filteredItems = (List<PairItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getCount() {
        if (filteredItems == null || filteredItems.size() == 0) {
            return super.getCount();
        }

        return filteredItems.size();
    }

    @Override
    public Item getItem(int position) {
        if (filteredItems == null || filteredItems.size() == 0) {
            return super.getItem(position);
        }

        return filteredItems.get(position);
    }
}
