/*
 * Backs a sectioned list with capped rows of recent search strings and popular sales, turning each
 * row into a HeaderListAdapter.Item that builds its own view. getRowItem is the single source for
 * row views and view types. It wraps each entry with a click listener that captures the entry and
 * broadcasts it locally under an action string that is also the extra key. The recent section's
 * header carries a button that broadcasts a clear request. getFilter narrows the recent list in
 * place by substring match, and since the constructor keeps the caller's lists without copying,
 * the caller sees those changes too.
 */
package com.obtetix;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.applidium.headerlistview.SectionAdapter;
import com.obtetix.model.Sale;

import java.util.ArrayList;
import java.util.List;

/**
 * Two sections: recent search strings first, then popular sales. Row taps are sent as local
 * broadcasts rather than handled here.
 */
class RecentSearchSectionAdapter extends SectionAdapter implements Filterable {

    /**
     * Supplies the inflaters for rows and headers and the context for the clear broadcast.
     */
    private Activity activity;

    /**
     * Replaced by the constructor's list. The filter clears and refills this same list object.
     */
    List<String> recent_search = new ArrayList<String>();
    /**
     * Sales shown in the popular section; each must be Parcelable, because selectSaleItem casts it
     * when tapped.
     */
    List<Sale> popular_right_now = new ArrayList<>();

    /**
     * Section numbers also fix the display order. NUMBER_OF_SECTIONS must stay equal to the count
     * of these constants.
     */
    public static final int RECENT_SEARCH = 0;
    public static final int POPULAR_RIGHT_NOW = 1;

    public static final int NUMBER_OF_SECTIONS = 2;

    private final String SEARCH_WITH_SELECTED_HELPER_LIST_ITEM = "SEARCH_WITH_SELECTED_HELPER_LIST_ITEM";
    /**
     * Action and extra key for a tapped sale, kept apart from the recent-search action so
     * receivers can tell the two kinds of tap apart.
     */
    private final String SEARCH_WITH_SELECTED_HELPER_LIST_SALE_ITEM = "SEARCH_WITH_SELECTED_HELPER_LIST_SALE_ITEM";

    /**
     * Either list may be empty, but a null list would throw on the first size call in numberOfRows
     * or hasSectionHeaderView.
     */
    public RecentSearchSectionAdapter(List<String> recent_search, List<Sale> popular_right_now, Activity parentActivity) {

        this.recent_search = recent_search;
        this.popular_right_now = popular_right_now;
        this.activity = parentActivity;
    }

    @Override
    public int numberOfSections() {
        return NUMBER_OF_SECTIONS;
    }

    @Override
    public int numberOfRows(int section) {
        // Out-of-range sections report no rows instead of failing.
        if (section < 0 || section >= numberOfSections())
            return 0;

        switch (section) {
            case RECENT_SEARCH:
                // At most 4 recent searches and 10 popular sales are shown. For example, 7 stored
                // recents show as 4 rows.
                return Math.min(recent_search.size(), 4);
            case POPULAR_RIGHT_NOW:
                // Capped the same way, e.g. 15 sales give 10 rows and 3 sales give 3.
                return Math.min(popular_right_now.size(), 10);
            default:
                return 0;
        }
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        switch (section){
            case RECENT_SEARCH:
                // Headers appear only for non-empty sections, judged on the full lists rather than
                // the capped row counts.
                return recent_search.size() > 0;
            case POPULAR_RIGHT_NOW:
                return popular_right_now.size() > 0;
            default:
                return false;
        }
    }

    @Override
    public int getRowViewTypeCount() {
        return popular_right_now.size();
    }

    @Override
    public Object getRowItem(int section, int row) {
        // Callers must pass RECENT_SEARCH or POPULAR_RIGHT_NOW. Any other section returns a bare
        // Object, and the casts below then throw ClassCastException.
        Object result = new Object();
        switch (section) {
            case RECENT_SEARCH:
                result = getRecentSearchItem(row);
                break;
            case POPULAR_RIGHT_NOW:
                result = getPopularRightNowItem(row);
                break;
        }
        return result;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        // Each call builds a new item with its own listener. The item decides whether to reuse
        // convertView.
        return ((HeaderListAdapter.Item) getRowItem(section, row)).getView(
                LayoutInflater.from(activity.getApplicationContext()), convertView, parent);
    }

    @Override
    public int getRowItemViewType(int section, int row) {
        int result = 0;
        // Builds a whole item, listener included, just to read its view type; that type decides
        // which rows may share recycled views.
        result = ((HeaderListAdapter.Item) getRowItem(section, row)).getViewType();
        return result;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

        // The header is inflated anew on every call, and convertView is not reused.
        View rowView = activity.getLayoutInflater().inflate(
                R.layout.recent_search_popular_right_now_header, parent, false);

        // May be null when the header layout lacks the button, in which case no clear listener is
        // attached.
        Button buttonClearAll = (Button) rowView.findViewById(R.id.clear_button);

        if (buttonClearAll != null) {
            // The button starts hidden, and only the recent section shows it.
            buttonClearAll.setVisibility(View.GONE);
            // Dropping the button's background leaves only its label showing on the header.
            buttonClearAll.setBackground(null);
            buttonClearAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The list is not cleared here. Receivers of the "CLEAR_RECENT_SEARCHES" local
                    // broadcast are responsible for that.
                    final Intent clearRecentSearchesIntent = new Intent(
                            "CLEAR_RECENT_SEARCHES");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(
                            clearRecentSearchesIntent);
                }
            });
        }

        // Header title; its gravity and text are set only when the view exists in the layout.
        TextView tv = (TextView) rowView.findViewById(R.id.search_at_touch_of_modern_text_header);
        if (tv != null) {
            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            switch (section) {
                case RECENT_SEARCH:
                    buttonClearAll.setVisibility(View.VISIBLE);
                    tv.setText("Recent");
                    break;

                case POPULAR_RIGHT_NOW:
                    buttonClearAll.setVisibility(View.GONE);
                    tv.setText("Popular right now");
                    break;
            }
        }

        return rowView;
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter, which runs performFiltering on a worker thread and
        // publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint returns empty results and leaves the list as it is.
                if (constraint == null)
                    return new FilterResults();

               // A copy, read on this worker thread; the shown list changes only in publishResults.
               final List<String> temp_recent_search = new ArrayList<>(recent_search);
                final List<String> matches = new ArrayList<>();

                // For example, constraint "SHO" keeps "shoes" and "Flip shoes" but drops "boots".
                for (final String recentSearchKeyword : temp_recent_search) {
                    // Matches a case-insensitive substring.
                    if (recentSearchKeyword.toLowerCase().contains(
                            constraint.toString().toLowerCase())) {
                        matches.add(recentSearchKeyword);
                    }
                }

                final FilterResults result = new FilterResults();
                result.values = matches;
                // The count lets publishResults skip refilling when nothing matched.
                result.count = matches.size();
                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                List<String> fetchRecentSearch = (ArrayList<String>) results.values;
                if (fetchRecentSearch != null) {
                    // Clearing happens whenever a match list came back, even an empty one, so a
                    // constraint with no matches empties the list.
                    recent_search.clear();
                }

                // Only matches are re-added, and the next filter starts from this shortened list,
                // so filtering only narrows: "sh" then "s" keeps just the "sh" matches.
                if (results != null && results.count > 0) {
                    for (String recentSearchItem : fetchRecentSearch) {
                        recent_search.add(recentSearchItem);
                        notifyDataSetChanged();
                    }

                }
            }
        };
    }

    /**
     * index must be below recent_search.size(), which the capped counts from numberOfRows keep
     * true.
     */
    private HeaderListAdapter.Item getRecentSearchItem(final int index) {

        // The value is captured when the row is built, so a tap sends this row's keyword even if
        // the list changes later.
        final String item = recent_search.get(index);
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(v, item);
            }
        };
        return new NewRecentSearchItem(item, listener, activity);
    }

    private HeaderListAdapter.Item getPopularRightNowItem(final int index) {

        // As with recent searches, the sale is captured when the row is built; only its name is
        // shown.
        final Sale sale = popular_right_now.get(index);
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSaleItem(v, sale);
            }
        };
        return new NewPopularRightNowItem(sale.name, listener, activity);
    }

    private void selectItem(View view, String item) {

        // The action and the extra key are the same string. Receivers register for it and read the
        // keyword under it.
        Intent itemIntent = new Intent(SEARCH_WITH_SELECTED_HELPER_LIST_ITEM);
        itemIntent.putExtra(SEARCH_WITH_SELECTED_HELPER_LIST_ITEM,
                item);

        // Sent through the tapped view's context, which reaches the same app-wide
        // LocalBroadcastManager that the activity does.
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(itemIntent);
    }

    private void selectSaleItem(View view, Sale sale) {

        Intent itemIntent = new Intent(SEARCH_WITH_SELECTED_HELPER_LIST_SALE_ITEM);
        // The sale travels as a Parcelable extra, so receivers read it with getParcelableExtra.
        itemIntent.putExtra(SEARCH_WITH_SELECTED_HELPER_LIST_SALE_ITEM,
                (Parcelable) sale);

        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(itemIntent);
    }
}
