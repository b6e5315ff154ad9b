/*
 * Shows a bottom panel of facet filters and a price range for a store, slides it between a
 * collapsed strip and an open position, and reports the chosen filters to a listener. setupFacets
 * turns the store's facet filters into a list of facet headers and nested tag rows, adds removable
 * stickers for the applied tags, and wires every button. Two maps of facet id to tag id are
 * shared: targetFacetTags holds the filters applied to the store, and selectedFacetTags holds
 * picks made in the panel. A pick calls fetchFacetTags, which merges both maps into request
 * parameters, asks the service for a new store and rebuilds the panel from it, while Done merges
 * the picks into the applied set and sends them with the price range. A store must be handed in
 * through initFacets before the view is created.
 */
package com.obtetix;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtetix.model.Facet;
import com.obtetix.model.FacetFilter;
import com.obtetix.model.FacetTag;
import com.obtetix.model.Store;
import com.obtetix.util.Responder;
import com.obtetix.util.TomoExceptionLogger;
import com.obtetix.util.TomoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FiltersFragment extends Fragment {

    /**
     * Receives the request parameters on apply. It must be assigned before any Done, apply-price
     * or sticker-remove click, since getWithApplied calls it without a check.
     */
    public OnFilterAppliedListener filterAppliedListener;
    /**
     * Full measured height of the panel in pixels, taken on its first pre-draw. The open and
     * closed offsets are both computed from it, so it is 0 until that draw.
     */
    private float windowHeight;
    private View filters = null;
    private View filtersHeader = null;
    private Store store;
    private ListView filtersListView;
    private Boolean filtersOpen = false;
    /**
     * Facet id to tag id for filters applied to the store. getWithApplied replaces the whole map
     * and clear all empties it.
     */
    private HashMap<Integer, Integer> targetFacetTags = new HashMap<>();
    /**
     * Facet id to tag id for picks in the panel. A value of 0 marks a facet whose tag was cleared,
     * and buildTargetParams then drops that facet.
     */
    private HashMap<Integer, Integer> selectedFacetTags = new HashMap<>();
    /**
     * Set by addSticker when an applied tag has a name. setupFacets resets it first and hides the
     * filters button when it ends true.
     */
    private boolean stickerPresent = false;

    @Override
    public void onAttach(Activity activity) {
        Log.d("now", activity.getClass().toString());
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        filters = inflater.inflate(R.layout.filters, container, false);
        filtersHeader = inflater.inflate(R.layout.filters_header, container, false);

        // Needs this.store from initFacets. With no store, the failure is caught and logged inside
        // setupFacets.
        setupFacets();

        // Measure the laid-out height once, then collapse the menu
        filters.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The height is known only after layout, which is why it is read in the pre-draw
                // hook and not in onCreateView.
                windowHeight = filters.getHeight();
                ViewTreeObserver observer = filters.getViewTreeObserver();
                // Collapses with a zero-length animation so the panel first appears closed.
                // Removing the listener keeps this to the first draw, and returning true lets that
                // draw go on.
                closeFiltersMenu(false);
                observer.removeOnPreDrawListener(this);
                return true;
            }

        });
        return filters;
    }

    /**
     * Reads the two price fields into price[min] and price[max], so '$1,200' becomes 1200. An
     * empty field, or one with no digits, adds no key, and a digit run too large for an int is
     * skipped through the caught NumberFormatException.
     */
    private HashMap<String, Integer> getPriceFilters() {
        HashMap<String, Integer> priceFilters = new HashMap<>();
        try {
            EditText minPrice = (EditText) filters.findViewById(R.id.min_price_filter);
            EditText maxPrice = (EditText) filters.findViewById(R.id.max_price_filter);
            if (minPrice != null && maxPrice != null) {
                String minPriceStr = minPrice.getText().toString();
                String maxPriceStr = maxPrice.getText().toString();

                //We need to strip $ signs and whitesapces.
                minPriceStr = minPriceStr.replaceAll("[^\\d]", "");
                // Every non-digit is stripped, a decimal point included, so '12.50' reads as 1250.
                maxPriceStr = maxPriceStr.replaceAll("[^\\d]", "");

                if (minPriceStr.length() > 0) {
                    try {
                        Integer minFilter = Integer.valueOf(minPriceStr);
                        priceFilters.put("price[min]", minFilter);
                    } catch (NumberFormatException ignored) {

                    }
                }
                if (maxPriceStr.length() > 0) {
                    try {
                        Integer maxFilter = Integer.valueOf(maxPriceStr);
                        priceFilters.put("price[max]", maxFilter);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        } catch (Error error) {
            // An Error here is logged, and whatever was parsed so far is returned.
            TomoExceptionLogger.INSTANCE.logException(error);
            return priceFilters;

        }

        return priceFilters;
    }

    /**
     * Fills both fields with plain integers, so 0 and 500 show as '0' and '500'. getPriceFilters
     * reads them back the same way.
     */
    public void populatePriceFields(int minPrice, int maxPrice) {
        final EditText min = (EditText) filters.findViewById(R.id.min_price_filter);
        final EditText max = (EditText) filters.findViewById(R.id.max_price_filter);
        min.setText(String.valueOf(minPrice));
        max.setText(String.valueOf(maxPrice));
    }

    private void toggleFiltersMenu() {
        // filtersOpen is changed only by the open and close methods.
        if (this.filtersOpen) {
            closeFiltersMenu(true);
        } else {
            openFiltersMenu();
        }
    }

    public boolean isOpen() {
        return filtersOpen;
    }

    /**
     * Slides the panel down so that only its top 42dp stay within its original bounds. With
     * windowHeight 1000 and density 2, 42dp is 84px and translationY becomes 916. It also swaps
     * the open action bar for the closed header, fades out the activity's dim_store overlay and
     * hides the soft keyboard.
     */
    public void closeFiltersMenu(boolean animate) {

        int pixelsBelow = dpToPx(42);
        Log.d("pixel", "PIXELS ARE: " + pixelsBelow);
        final float rectY = windowHeight - pixelsBelow;
        ObjectAnimator anim = ObjectAnimator.ofFloat(this.filters, "translationY", rectY);
        // A zero duration jumps straight to the closed offset, which the first pre-draw needs.
        anim.setDuration(animate ? 300 : 0);
        anim.start();
        filtersOpen = false;
        Log.d("filter", "closeFilters size is " + filters.getHeight());
        filters.findViewById(R.id.open_actions).setVisibility(View.GONE);
        filters.findViewById(R.id.closed_header).setVisibility(View.VISIBLE);

        final View dim = getActivity().findViewById(R.id.dim_store);
        // The overlay is set INVISIBLE only after its fade to alpha 0 ends.
        dim.animate().setDuration(300).alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                dim.setVisibility(View.INVISIBLE);
            }
        }).start();

        // The keyboard may be up from a price field, so it is hidden through whichever view holds
        // focus.
        View focused = getActivity().getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Moves the panel to 20% of its height below its rest position, so 80% of it shows:
     * windowHeight 1000 gives translationY 200. The list is scrolled back to its top first.
     */
    private void openFiltersMenu() {
        filtersListView.smoothScrollToPosition(0);
        final float openY = windowHeight - .8f * windowHeight;
        ObjectAnimator anim = ObjectAnimator.ofFloat(this.filters, "translationY", openY);
        anim.setDuration(300);
        anim.start();
        filtersOpen = true;
        filters.findViewById(R.id.open_actions).setVisibility(View.VISIBLE);
        filters.findViewById(R.id.closed_header).setVisibility(View.GONE);

        final View dim = getActivity().findViewById(R.id.dim_store);
        // The overlay is made visible before it fades in, and tapping it closes the panel.
        dim.setVisibility(View.VISIBLE);
        dim.animate().setDuration(300).alpha(1).start();
        dim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFiltersMenu(true);
            }
        });
    }

    // Applies the selected facet tags and price range, then closes the menu
    private void getWithApplied() {
        // The panel's picks are laid over the filters already applied, as fetchFacetTags does,
        // so a facet not picked in the panel keeps its applied tag.
        HashMap<Integer, Integer> applied = new HashMap<>(this.targetFacetTags);
        applied.putAll(this.selectedFacetTags);
        this.targetFacetTags = applied;

        // The price keys are added after the facet keys. Their names, such as price[min], never
        // clash with facets[id], and their values stay Integers while facet values are Strings in
        // the same raw map.
        HashMap facetTags = buildTargetParams(this.targetFacetTags);
        Map<String, Integer> priceFilters = getPriceFilters();
        facetTags.putAll(priceFilters);
        // The listener is called before the panel starts closing.
        this.filterAppliedListener.getWithAppliedFilters(facetTags);

        closeFiltersMenu(true);
    }

    /**
     * Drops the panel picks and refetches with the applied filters only. No blocking loader is
     * shown, since fetchTargets is false, and the panel closes while the request is still running.
     */
    private void clearAndCloseFacets() {
        this.selectedFacetTags = new HashMap<>();
        this.fetchFacetTags(selectedFacetTags, 0, 0, false);
        closeFiltersMenu(true);
    }

    /**
     * Rounds to the nearest pixel. At density 1.5, 42dp gives 63 + 0.5, truncated to 63. At
     * density 2.625 it gives 110.25 + 0.5, truncated to 110.
     */
    public int dpToPx(final int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Adds one removable chip for an applied tag that has a name. The remove button carries the
     * facet id as its tag, so its handler knows which entry to drop from both maps before
     * re-applying.
     */
    private void addSticker(LinearLayout targetFilterWindow, FacetTag target, Facet facet) {
        if (target.name != null) {
            this.stickerPresent = true;
            final View targetFilterSticker = View.inflate(getContext(), R.layout.target_filter_sticker, null);
            ((TextView) targetFilterSticker.findViewById(R.id.name)).setText(target.name);
            View removeButton = targetFilterSticker.findViewById(R.id.remove_sticker);
            removeButton.setTag(facet.id);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    targetFilterSticker.setVisibility(View.GONE);
                    // v.getTag() is the boxed facet id, which matches the Integer keys of both
                    // maps.
                    selectedFacetTags.remove(v.getTag());
                    targetFacetTags.remove(v.getTag());
                    getWithApplied();
                }
            });
            targetFilterWindow.addView(targetFilterSticker);
        }
    }

    public void initFacets(Store store, boolean fetchTargets) {
        // Keeps the store only when fetchTargets is true; with false it does nothing.
        if (fetchTargets) this.store = store;
    }

    public void setupFacets() {
        // Rebuilds from the kept store and records its targets as applied filters.
        setupFacets(this.store, true);
    }

    /**
     * When fetchTargets is true, the store is kept and each facet's target tag
     * is recorded in targetFacetTags; otherwise it is recorded in selectedFacetTags.
     */
    public void setupFacets(Store store, boolean fetchTargets) {
        try {
            final List<FacetTagListAdapter.Item> items = new ArrayList<>();
            // The panel is made visible when the store has filters, and this method never hides
            // it.
            if (store.filters) {
                if (this.filters != null) this.filters.setVisibility(View.VISIBLE);
            }

            if (fetchTargets) this.store = store;

            LinearLayout targetFilterWindow = (LinearLayout) this.filters.findViewById(R.id.target_filter_window);
            // Clearing the chips first keeps them from piling up across rebuilds.
            targetFilterWindow.removeAllViews();
            View filtersButton = this.filters.findViewById(R.id.filters_button);
            this.stickerPresent = false;
            for (FacetFilter facetFilter : store.facet_filters) {
                Facet facet = facetFilter.facet;
                FacetTag target = facetFilter.target_facet_tag;
                if (fetchTargets) {
                    // Each facet's target tag id is recorded whether or not the tag has a name.
                    // addSticker adds a chip only for a named one.
                    this.targetFacetTags.put(facet.id, target.id);
                } else {
                    this.selectedFacetTags.put(facet.id, target.id);
                }
                List<FacetTag> facetTags = facetFilter.active_facet_tags;

                addSticker(targetFilterWindow, target, facet);
                // Rows go in this order: the facet header, then its tags depth-first, with
                // top-level tags at level 1.
                items.add(new FacetTagListAdapter.FacetHeader(facet.display_name, facet));
                renderFacetTags(items, facetTags, target, 1);
            }

            // The handlers below are set again on every build and read the maps through self when
            // clicked, so they see the maps as they are at that moment.
            final FiltersFragment self = this;

            this.filters.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    self.getWithApplied();
                }
            });

            this.filters.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    self.clearAndCloseFacets();
                }
            });

            filtersHeader.findViewById(R.id.clear_all_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clear all empties both maps and the price fields, then refetches with no
                    // facet parameters under the blocking loader. The panel stays open.
                    self.targetFacetTags = new HashMap<>();
                    self.selectedFacetTags = new HashMap<>();
                    clearPriceFilters();
                    self.fetchFacetTags(selectedFacetTags, 0, 0, true);
                }
            });

            // Apply price takes the Done path, so the facet picks made so far are applied together
            // with the price.
            filtersHeader.findViewById(R.id.apply_price_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getWithApplied();
                }
            });

            if (this.stickerPresent) {
                filtersButton.setVisibility(View.GONE);
            } else {
                filtersButton.setVisibility(View.VISIBLE);
            }

            final FacetTagListAdapter adapter = new FacetTagListAdapter(getContext(), items);
            filtersListView = (ListView) this.filters.findViewById(R.id.filters_listview);
            // The header view is added to the list only on the first build, and the up-chevron
            // listener is set at the same time. Later builds keep both.
            if (this.filtersHeader.getParent() == null) {
                AbsListView.LayoutParams p = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                this.filtersHeader.setLayoutParams(p);
                filtersListView.addHeaderView(this.filtersHeader);
                this.filters.findViewById(R.id.up_chevron).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        self.openFiltersMenu();
                    }
                });
            }

            // A fresh adapter is set on each build, which resets the scroll. fetchFacetTags
            // restores it afterwards with setSelection.
            filtersListView.setAdapter(adapter);

            filtersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    FacetTagListAdapter.Item item = (FacetTagListAdapter.Item) parent.getItemAtPosition(position);
                    // View type 0 is a tag row. Its facet's pick is set to that tag unless the
                    // facet id is 0, and the panel refetches, keeping the scroll position.
                    if (item.getViewType() == 0) {
                        FacetTagListAdapter.FacetTagListItem tItem = (FacetTagListAdapter.FacetTagListItem) item;
                        int facetTagId = tItem.facetTagId();
                        int facetId = tItem.facetId();
                        if (facetId != 0) {
                            self.selectedFacetTags.put(facetId, facetTagId);
                        }
                        self.fetchFacetTags(self.selectedFacetTags, 0, position, true);
                    } else if (item.getViewType() == 1) {
                        int facetId = ((FacetTagListAdapter.FacetHeader) item).facetId();
                        self.selectedFacetTags.put(facetId, 0);
                        self.fetchFacetTags(self.selectedFacetTags, facetId, position, true);
                    }
                }
            });
        } catch (Exception e) {

            // Any exception while building is logged and goes no further.
            TomoExceptionLogger.INSTANCE.log(Log.ERROR, "Problem setting up facets", e.toString());
        }
    }

    private void clearPriceFilters() {
        final EditText min = (EditText) filters.findViewById(R.id.min_price_filter);
        final EditText max = (EditText) filters.findViewById(R.id.max_price_filter);
        min.setText("");
        max.setText("");

    }

    /**
     * targetFacetTags represents those selected in the store
     * <p>
     * selectedFacetTags represent those selected in the fragment
     * <p>
     * If newParent != 0, that facet is left out of the request
     */
    private void fetchFacetTags(HashMap<Integer, Integer> inputParams, int newParent, final int position, boolean fetchTargets) {
        HashMap<Integer, Integer> combinedParams = new HashMap<>();
        // Applied tags go in first and inputParams second, so a panel pick overrides the applied
        // tag of the same facet. Applied {5:12} with picks {5:14, 7:3} gives {5:14, 7:3}.
        combinedParams.putAll(this.targetFacetTags);
        combinedParams.putAll(inputParams);

        if (newParent != 0) {
            // The facet is removed even if inputParams set it to 0, so neither map sends it.
            combinedParams.remove(newParent);
        }

        HashMap params = buildTargetParams(combinedParams);

        // fetchTargets decides only whether the blocking loader is shown; both callbacks hide it
        // either way.
        if (fetchTargets) ((BaseActionBarActivity) getActivity()).showBlockingProgressLoader();
        final FiltersFragment self = this;
        TomoService.getInstance().fetchFacets(new Responder<Store>(this.getActivity()) {
            @Override
            public void success(Store store) {
                // The returned store is rendered with fetchTargets false, so its target tags
                // become panel picks. this.store keeps the earlier store, which the next fetch is
                // sent against.
                self.setupFacets(store, false);
                ((ListView) filters.findViewById(R.id.filters_listview)).setSelection(position);
                // The clicked row has just been restored after the new adapter reset the scroll.
                // The panel is forced visible even if the new store has no filters.
                filters.setVisibility(View.VISIBLE);
                ((BaseActionBarActivity) getActivity()).hideBlockingProgressLoader();
            }

            @Override
            public void failure(String errorMessage) {
                super.failure(errorMessage);
                ((BaseActionBarActivity) getActivity()).hideBlockingProgressLoader();
            }
        }, this.store, 1, params);
    }

    /**
     * Turns facet id to tag id into facets[id] string keys and skips any entry whose key or value
     * is 0, so {5:12, 7:0} becomes {facets[5]=12}. The raw HashMap lets callers add Integer price
     * values to it.
     */
    private HashMap buildTargetParams(HashMap<Integer, Integer> combinedParams) {
        HashMap<String, String> buildTargetParams = new HashMap<>();
        Iterator it = combinedParams.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            String index = "facets[" + pair.getKey().toString() + "]";
            if ((int) pair.getKey() != 0 && (int) pair.getValue() != 0) {
                buildTargetParams.put(index, pair.getValue().toString());
            }
        }
        return buildTargetParams;
    }


    /**
     * Appends each tag and, depth-first, its children one level deeper. A row is marked selected
     * when its id equals the facet's target id, at any depth.
     */
    public void renderFacetTags(List<FacetTagListAdapter.Item> items, List<FacetTag> facetTags, FacetTag target, int level) {
        for (FacetTag facetTag : facetTags) {
            boolean isSelected = target.id == facetTag.id;
            items.add(new FacetTagListAdapter.FacetTagListItem(facetTag.name, facetTag, isSelected, level));
            if (facetTag.children != null && facetTag.children.size() > 0) {
                renderFacetTags(items, facetTag.children, target, level + 1);
            }
        }
    }


    /**
     * Implemented by the host to run the search with the given parameter map. Its keys are
     * facets[id] with String tag ids, and price[min] and price[max] with Integer amounts.
     */
    public interface OnFilterAppliedListener {
        void getWithAppliedFilters(HashMap filters);
    }

}
