/*
 * Shows one store as a sectioned, scrolling list: it takes the Store from its arguments or fetches
 * it from TomoService, then builds a header, filter panel, related-store views and three row lists
 * (sales, featured, items) that StoreSectionAdapter reads by reference. Each change to those lists
 * is followed by notifyDataSetChanged, so page loads and filter refetches only append to or clear
 * them. onCreateView must run first: it sets the palette, header view and image sizes that
 * layoutStore and the row views read later. Scrolling past the end fetches the next page with the
 * same query params. Applying filters clears the product rows and refetches page one.
 */
package com.obtetix;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applidium.headerlistview.HeaderListView;
import com.applidium.headerlistview.SectionAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.obtetix.model.Product;
import com.obtetix.model.Sale;
import com.obtetix.model.Store;
import com.obtetix.util.CustomFontTextView;
import com.obtetix.util.InfiniteScrollListener;
import com.obtetix.util.ListStateRestorer;
import com.obtetix.util.Responder;
import com.obtetix.util.TomoExceptionLogger;
import com.obtetix.util.TomoService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the filter panel's callback, so a FiltersFragment added here calls
 * getWithAppliedFilters, which starts reFetchStore.
 */
public class StoreFragment extends BaseFragment implements FiltersFragment.OnFilterAppliedListener {

    /**
     * Argument keys read by fetchStoreForBundle to pick how the store is fetched. The holiday flag
     * is also read in onCreateView to choose the header layout and palette.
     */
    public static final String STORE_URL_EXTRA_KEY = "STORE_URL_EXTRA_KEY";
    public static final String STORE_ID_EXTRA_KEY = "STORE_ID_EXTRA_KEY";
    public static final String STORE_PATH_EXTRA_KEY = "STORE_PATH_EXTRA_KEY";
    public static final String STORE_HOLIDAY_FLAG_EXTRA_KEY = "STORE_HOLIDAY_FLAG_EXTRA_KEY";

    private FiltersFragment filtersFragment;
    /**
     * Query params reused by every later page fetch. Only the url branch and the params branch of
     * fetchStoreForBundle set it, and fetchStoreWithParams replaces it.
     */
    private HashMap<String, Object> storeParams;
    private View relatedStoresCarousel;
    /**
     * The list view's bottom margin as inflated, kept so setupFilterFragment can restore it after
     * zeroing the margin.
     */
    private int filterMargin;
    /**
     * The adapter holds these same list objects, so the fragment adds to or clears them and then
     * notifies the adapter instead of building a new one.
     */
    private List<NewSaleItem> saleItemRows = new ArrayList();
    private List<StoreRowItem> featuredItemRows = new ArrayList();
    private List<StoreRowItem> itemRows = new ArrayList();
    /**
     * True while a filter refetch is in flight, so scroll-triggered page loads do not mix
     * old-query pages into the cleared lists.
     */
    private boolean blockInfiniteLoad = false;
    /**
     * Null until the first fetch succeeds. onCreateView checks it to decide between laying out a
     * cached store and fetching one.
     */
    private Store store;
    /**
     * Hex color strings passed to Color.parseColor by the product cells and section headers, so
     * each must be a valid color string.
     */
    private String storeBgColor, storeTextPrimary, storeTextSecondary;
    private String imageBorder;
    ImageView headerImageView = null;
    LinearLayout storeImageHeader = null;
    protected HeaderListView listView;

    /**
     * When true the adapter builds only the products section, titled itemsTitle, and skips the
     * header, related-store, sales and featured sections.
     */
    protected boolean itemsOnly = false;
    protected String itemsTitle = "ITEMS";
    /**
     * Saves the list position in onPause and reapplies it in onCreateView when the view is rebuilt
     * around a cached store.
     */
    ListStateRestorer listStateRestorer = new ListStateRestorer();
    private StoreSectionAdapter sectionAdapter;
    private View storeLayout;
    /**
     * Pixel sizes taken from the display width in setupItemSize and setupSaleSize before any row
     * is built.
     */
    private int productImageWidth;
    private int saleWidth;
    boolean holidayFlag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing arguments Bundle is replaced by an empty one, so every getBoolean and
        // getString below returns its default instead of failing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Falls back to a default browse Store when neither the field nor the arguments carry one.
        Store store = this.store != null ? this.store : (Store) args.get("store");
        if (store == null) {
            store = new Store("browse", "https://www.store.example/stores/browse");
        }

        // Computed before any rows exist, because product cells and sale rows read these widths
        // when they are built.
        setupItemSize();
        setupSaleSize();

        // Inflated with attachToRoot false. Its params are replaced with AbsListView ones that
        // fill the parent.
        storeLayout = (FrameLayout) inflater.inflate(R.layout.store_page, container, false);
        storeLayout.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT));
        listView = storeLayout.findViewWithTag("store_page_listview");

        // Must run after the list view is found and before setupFilterFragment changes the margin,
        // so the value captured is the inflated bottom margin.
        setupFilterMargin();

        // Chooses the header layout and palette below, and later which header setup layoutStore
        // and the filter responder call.
        holidayFlag = args.getBoolean(STORE_HOLIDAY_FLAG_EXTRA_KEY, false);

        // Holiday stores get one of two header layouts and palettes, depending on the store-type
        // check. Only these branches set headerImageView, which setupImageHeader needs.
        if (holidayFlag) { // if it's holiday store
            if (store == null || !store.isSamsung()) { // and not samsung
                storeImageHeader = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.store_header, container, false);
                storeBgColor = "#FFFFFF";
                storeTextPrimary = "#000000";
                storeTextSecondary = "#252528";
                imageBorder = "#CCCCCC";
            } else { // samsung store specific
                storeImageHeader = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.samsung_store_header, container, false);
                storeBgColor = "#252528";
                storeTextPrimary = "#DDDDDD";
                storeTextSecondary = "#a9a9a9";
                imageBorder = "#252528";
            }
            headerImageView = (ImageView) storeImageHeader.findViewById(R.id.sale_header_imageview);
            // The list background is set from the chosen palette, so the header and rows sit on
            // the same color.
            listView.setBackgroundColor(Color.parseColor(storeBgColor));
        } else { // not holiday
            // The non-holiday header is laid out by setupBrowseStoreHeader, which only sets the
            // store name.
            storeImageHeader = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.browse_store_header, container, false);
            storeBgColor = "#FFFFFF";
            storeTextPrimary = "#000000";
            storeTextSecondary = "#252528";
            imageBorder = "#CCCCCC";
            listView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        // Attached before the store exists. loadMore reads store.nbPages, so it depends on the
        // first fetch having set the store.
        setOnScrollListener(listView);

        // A cached store means the view is being rebuilt: restore the saved scroll position and
        // lay out at once without refetching.
        if (this.store != null) {
            listStateRestorer.loadState(listView.getListView());
            layoutStore(inflater);
        } else {
            fetchStoreForBundle(args, inflater);
        }

        return storeLayout;
    }

    /**
     * Chooses one fetch from the arguments, in order: holiday with an id, holiday without an id,
     * url, id, path, and finally a page-1 fetch of the default store with serialized params. For
     * example, a holiday flag plus an id fetches by id, and the url is ignored.
     */
    protected void fetchStoreForBundle(Bundle extras, final LayoutInflater inflater) {
        String url = extras.getString(STORE_URL_EXTRA_KEY);
        String id = extras.getString(STORE_ID_EXTRA_KEY);
        String path = extras.getString(STORE_PATH_EXTRA_KEY);
        Store store = this.store != null ? this.store : (Store) extras.get("store");
        if (store == null) {
            store = new Store("browse", "https://www.store.example/stores/browse");
        }

        holidayFlag = extras.getBoolean(STORE_HOLIDAY_FLAG_EXTRA_KEY, false);

        // Paired with finishLoading in both callbacks of fetchStoreResponder.
        startLoading();

        if(holidayFlag && id != null) {
            TomoService.getInstance().fetchStoreWithID(fetchStoreResponder(inflater), id);
        } else if(holidayFlag) {
            TomoService.getInstance().fetchHolidayStore(fetchStoreResponder(inflater));
        } else if (url != null) {
            TomoService.getInstance().fetchStore(fetchStoreResponder(inflater), url);
            // The url path starts with empty params, so later page fetches send no filters.
            storeParams = new HashMap<>();
        } else if (id != null) {
            TomoService.getInstance().fetchStoreWithID(fetchStoreResponder(inflater), id);
        } else if (path != null) {
            TomoService.getInstance().fetchStoreWithPath(fetchStoreResponder(inflater), path);
        } else {
            // Unchecked cast of the serialized "params" extra. A missing extra becomes an empty
            // map, so storeParams is never null on this path.
            HashMap<String, Object> params = (HashMap<String, Object>) extras.getSerializable("params");
            if (params == null) {
                params = new HashMap<>();
            }
            storeParams = params;
            TomoService.getInstance().fetchStore(fetchStoreResponder(inflater), store, 1, params);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listView != null) {
            listStateRestorer.saveState(listView.getListView());
        }
    }

    @Override
    public boolean handleBackPress() {
        if(filtersFragment != null && filtersFragment.isOpen()) {
            filtersFragment.closeFiltersMenu(true);
            return false;
        } else {
            return true;
        }
    }

    //Configure sales filters
    private void setupFilterFragment() {
        // The cast requires the list view's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
        // Adds the panel only once the root has been laid out with a non-zero height, the store
        // has filters turned on and facet filters, and no panel exists yet. When the panel is
        // added, the list's bottom margin becomes the saved filterMargin. In every other case the
        // bottom margin is set to 0.
        if (storeLayout.findViewById(R.id.store_root).getHeight() > 0 && store.filters && filtersFragment == null && store.facet_filters != null) {
            filtersFragment = new FiltersFragment();
            filtersFragment.filterAppliedListener = this;

            // Uses the child fragment manager, so the panel is added inside store_root and follows
            // this fragment's lifecycle.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.store_root, filtersFragment);
            transaction.commit();

            // setupFacets is called right after commit, while the filtersFragment field already
            // refers to the new panel.
            setupFacets(store);
            params.setMargins(0, 0, 0, filterMargin);
        } else {
            params.setMargins(0, 0, 0, 0);
        }
        this.listView.setLayoutParams(params);
    }

    /**
     * On success it stores the result, appends its rows and lays out only if the fragment still
     * has a context. The rows are appended even when the fragment has no context. On failure it
     * ends the loading state before the base failure handling and then clears the loading flag.
     */
    public Responder<Store> fetchStoreResponder(final LayoutInflater inflater) {
        return new Responder<Store>(this.getActivity()) {
            @Override
            public void success(Store store) {
                finishLoading();
                StoreFragment.this.store = store;
                populateStore(StoreFragment.this.store);
                if (StoreFragment.this.getContext() != null) {
                    layoutStore(inflater);
                }
            }

            @Override
            public void failure(String message) {
                finishLoading();
                super.failure(message);
                StoreFragment.this.setLoadingFlag(false);
            }
        };
    }

    /**
     * Requires this.store to be set. Any exception is logged and not rethrown, in which case the
     * list is left without an adapter.
     */
    private void layoutStore(LayoutInflater inflater) {
        try {
            //set up store header an filter
            if (holidayFlag) {
                // Only the alternate header layout sets its store_text to the store description,
                // and only when both are non-null.
                CustomFontTextView storeTextview = (CustomFontTextView) storeImageHeader.findViewById(R.id.store_text);
                if (this.store.isSamsung()) {
                    if (storeTextview != null && store.description != null)
                        storeTextview.setText(store.description);
                }
                // The filter panel is set up before the header in both branches, because its
                // margin change depends only on the root's height.
                setupFilterFragment();
                setupImageHeader(store, storeImageHeader);
            } else {
                setupFilterFragment();
                setupBrowseStoreHeader(store, storeImageHeader);
            }

            // Built before the adapter, because the related-stores section returns this carousel
            // as its single row.
            relatedStoresCarousel = setupRelatedStores();

            finishLoading();

            // Receives the three row lists by reference, so later appends show up after a notify
            // without a new adapter.
            this.sectionAdapter = new StoreSectionAdapter(inflater, saleItemRows, featuredItemRows, itemRows, store);

            this.listView.setAdapter(sectionAdapter);
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }
    }

    /**
     * Appends rather than replaces. One store type merges featured and regular products into
     * itemRows, with star flags. Other stores keep separate featured and item rows, and add sale
     * rows only when show_sales is set.
     */
    private void populateStore(Store store) {
        if (store.isSamsung()) {
            itemRows.addAll(makeCombinedProductRows(store.product_sales, store.featured_product_sales));
        } else {
            featuredItemRows.addAll(makeProductRows(store.featured_product_sales));
            itemRows.addAll(makeProductRows(store.product_sales));
            if (store.show_sales) {
                saleItemRows.addAll(makeSaleRows(store.sales));
            }
        }
    }

    /**
     * Does nothing when no filter panel has been created.
     */
    public void closeFilters(boolean animate) {
        if(filtersFragment != null) {
            filtersFragment.closeFiltersMenu(animate);
        }
    }

    public boolean filtersActive() {
        return filtersFragment != null && filtersFragment.isOpen();
    }

    private void setOnScrollListener(HeaderListView listview) {
        // loadMore ignores calls during a filter refetch. When the requested page exceeds
        // store.nbPages, it hides the activity's blocking loader. Otherwise it fetches that page.
        listview.setOnScrollListener(new InfiniteScrollListener(5) {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                if (blockInfiniteLoad) {
                    return;
                } else if (page > store.nbPages) {
                    BaseActionBarActivity activity = (BaseActionBarActivity) StoreFragment.this.getActivity();
                    // Scroll callbacks come during the list's layout, when the loader's view
                    // can't be taken out of the window: it is hidden right after.
                    listview.post(activity::hideBlockingProgressLoader);
                } else {
                    fetchStorePage(page);
                }
            }
        });
    }

    protected void fetchStorePage(int page) {
        // The page request carries only the store's name and url, plus the current storeParams, so
        // filters applied earlier also apply to later pages.
        Store newStore = new Store(this.store.name, this.store.url);
        TomoService.getInstance().fetchStore(fetchStorePageResponder(), newStore, page, storeParams);
    }

    /**
     * The rows are appended and the adapter notified on the UI thread, in that order, so the list
     * never counts rows that are not yet in itemRows.
     */
    protected Responder<Store> fetchStorePageResponder() {
        return new Responder<Store>(this.getActivity()) {
            @Override
            public void success(final Store fetchedStore) {
                // A page that arrives after the fragment has left its activity is dropped.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishLoading();
                        loadMoreRows(fetchedStore);
                        if (sectionAdapter != null) {
                            sectionAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void failure(String message) {
                finishLoading();

                super.failure(message);
            }
        };
    }

    /**
     * Shows a blocking loader and blocks page loads, then clears the item and featured rows and
     * notifies, so the old results vanish before the new query returns. Sale rows are not cleared.
     * Any exception here, for example when no adapter exists yet, prints the stack trace and
     * unblocks paging, and no fetch is sent.
     */
    public void reFetchStore(HashMap params) {
        try {
            BaseActionBarActivity activity = (BaseActionBarActivity) getActivity();

            if (activity != null) {
                activity.showBlockingProgressLoader();
            }

            blockInfiniteLoad = true;
            itemRows.clear();
            featuredItemRows.clear();

            sectionAdapter.notifyDataSetChanged();

            fetchStoreWithParams(params);
        } catch (Exception e) {
            e.printStackTrace();
            blockInfiniteLoad = false;
        }
    }

    protected void fetchStoreWithParams(HashMap params) {
        // Saved before the fetch, so later page loads use the new filters.
        storeParams = params;
        TomoService.getInstance().fetchStore(fetchStoreWithParamsResponder(), this.store, 1, storeParams);
    }

    /**
     * On success it replaces the store, so nbPages and the header follow the filtered result. It
     * then refills the cleared lists, refreshes facets, hides the loader, notifies the adapter and
     * reattaches a scroll listener. It unblocks paging last. On failure it unblocks paging and
     * hides the loader, and the lists stay cleared.
     */
    protected Responder<Store> fetchStoreWithParamsResponder() {
        return new Responder<Store>(this.getActivity()) {
            @Override
            public void success(Store store) {
                // Results that arrive after the fragment has left its activity are dropped, and
                // blockInfiniteLoad stays true.
                if (getActivity() == null) return;

                StoreFragment.this.store = store;

                if (holidayFlag) {
                    setupImageHeader(StoreFragment.this.store, storeImageHeader);
                } else {
                    setupBrowseStoreHeader(StoreFragment.this.store, storeImageHeader);
                }

                // Appends to the lists that reFetchStore cleared. A Samsung store has no featured
                // section, so its featured products join the items, as in populateStore.
                if (StoreFragment.this.store.isSamsung()) {
                    itemRows.addAll(makeCombinedProductRows(StoreFragment.this.store.product_sales, StoreFragment.this.store.featured_product_sales));
                } else {
                    featuredItemRows.addAll(makeProductRows(StoreFragment.this.store.featured_product_sales));
                    itemRows.addAll(makeProductRows(StoreFragment.this.store.product_sales));
                }

                // The facets are rebuilt from the new store, so the panel reflects the filtered
                // result.
                setupFacets(StoreFragment.this.store);

                BaseActionBarActivity activity = (BaseActionBarActivity) getActivity();

                if (activity != null) {
                    activity.hideBlockingProgressLoader();
                }

                if (sectionAdapter != null) {
                    sectionAdapter.notifyDataSetChanged();
                }

                // A new InfiniteScrollListener replaces the old one before paging is unblocked.
                setOnScrollListener(listView);

                if (StoreFragment.this.store.show_sales && saleItemRows != null && saleItemRows.size() > 0) {
                    //Scroll past the sale rows and the rows above the items
                    listView.getListView().setSelection(saleItemRows.size() + 3);
                }
                // Cleared only after the lists, adapter and listener are updated, so no page load
                // can interleave with the refill.
                blockInfiniteLoad = false;
            }

            @Override
            public void failure(String message) {
                super.failure(message);

                blockInfiniteLoad = false;
                BaseActionBarActivity activity = (BaseActionBarActivity) getActivity();
                if (activity != null) {
                    activity.hideBlockingProgressLoader();
                }
            }
        };
    }

    /**
     * Does nothing until setupFilterFragment has created a panel.
     */
    private void setupFacets(Store store) {
        if (filtersFragment != null) {
            filtersFragment.initFacets(store, true);
        }
    }

    /**
     * Fills the empty right slot of the last row before pairing the rest of the page. This happens
     * only when there are at least two rows. For example, three rows with the last one half full
     * plus five new products: the first product fills that slot (it is removed from
     * store.product_sales), and the other four make two new full rows.
     */
    private void loadMoreRows(Store store) {
        int lastIndex = itemRows.size();
        if (lastIndex > 1) {
            StoreRowItem lastRow = itemRows.get(lastIndex - 1);
            if (lastRow.rightProduct == null) {
                if (store.product_sales != null && store.product_sales.size() > 0) {
                    lastRow.rightProduct = store.product_sales.remove(0);
                }
            }
        }
        itemRows.addAll(makeProductRows(store.product_sales));
    }

    /**
     * Returns an empty list for null input. Each sale becomes one row sized by saleRowHeight, and
     * a click opens that sale through startSaleIntent.
     */
    private List<NewSaleItem> makeSaleRows(List<Sale> sales) {
        List<NewSaleItem> rows = new ArrayList<>();
        if (sales != null) {
            for (int i = 0; i < sales.size(); i++) {
                final Sale sale = sales.get(i);
                Point saleSize = saleRowHeight();
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSaleIntent(sale);
                    }
                };
                rows.add(new NewSaleItem(sale, saleSize, onClickListener, getActivity()));
            }
        }

        return rows;
    }

    /**
     * Full screen width, with height scaled at 310 per 460 of width. For example, 1080 wide gives
     * 1080/460*310 = 727.8, cut to 727.
     */
    private Point saleRowHeight() {
        return new Point(saleWidth, (int) (((float)saleWidth/460) * 310));
    }

    /**
     * Pairs products two per row in order, with a null right slot for an odd count. Five products
     * give rows (0,1), (2,3) and (4,null).
     */
    private List<StoreRowItem> makeProductRows(List<Product> products) {
        List<StoreRowItem> rows = new ArrayList<>();
        for (int i = 0; i < products.size(); i+=2) {
            Product leftProduct = products.get(i);
            Product rightProduct = products.size() > i + 1 ? products.get(i + 1) : null;
            rows.add(new StoreRowItem(leftProduct, rightProduct));
        }
        return rows;
    }

    /**
     * Featured products come first. A cell is flagged featured when its index in the combined list
     * falls inside the featured count. With 3 featured and 2 regular products: row 0 has both
     * cells flagged, row 1 has only the left cell flagged (index 2), and row 2 holds only index 4,
     * unflagged.
     */
    private List<StoreRowItem> makeCombinedProductRows(List<Product> products, List<Product> featuredProducts) {
        List<StoreRowItem> rows = new ArrayList();
        List<Product> combinedProducts = new ArrayList();
        combinedProducts.addAll(featuredProducts);
        combinedProducts.addAll(products);

        for (int i = 0; i < combinedProducts.size(); i+=2) {
            Product leftProduct = combinedProducts.get(i);

            StoreRowItem rowItem = new StoreRowItem(leftProduct, null);
            if (i< featuredProducts.size()) {
                rowItem.leftFeatured = true;
            }

            if (i+1< featuredProducts.size()) {
                rowItem.rightFeatured = true;
            }

            if (i+1 < combinedProducts.size()) {
                rowItem.rightProduct = combinedProducts.get(i + 1);
            }
            rows.add(rowItem);
        }
        return rows;
    }

    /**
     * Which sections exist is fixed when the constructor runs. Row counts are read live from the
     * shared lists, so appends show after a notify, but a section skipped because its list was
     * empty at construction never appears later.
     */
    class StoreSectionAdapter extends SectionAdapter {
        private LayoutInflater inflater;
        private List<NewSaleItem> sales = new ArrayList();
        private List<StoreRowItem> featuredProducts = new ArrayList();
        private List<StoreRowItem> products = new ArrayList();
        private List<LinearLayout> relatedStoreRows = new ArrayList<>();
        private Store store = null;
        private List<StoreFragmentSection> sections = new ArrayList<StoreFragmentSection>();

        public StoreSectionAdapter(LayoutInflater inflater, List<NewSaleItem> sales,
                                      List<StoreRowItem> featuredProducts,
                                      List<StoreRowItem> products,
                                      Store store) {
            this.inflater = inflater;
            // Tags are parsed before the section conditions below read the store.
            store.parseTags();

            // The header section has one row, the shared storeImageHeader view. Its empty title
            // and null items mean it gets no section header.
            if(!itemsOnly) {
                sections.add(new StoreFragmentSection() { // store header section
                    @Override
                    int numberOfRows() {
                        return 1;
                    }

                    @Override
                    View getRowView(int row) {
                        return storeImageHeader;
                    }
                });
            }

            // The related-stores section is only added for holiday stores, and it sits between the
            // header and the sales.
            if (holidayFlag) {
                setupRelatedStoreSection(inflater, store);
            }

            // Sales appear only for non-container stores that have sale rows, have show_sales set
            // and are not in itemsOnly mode. The inherited numberOfRows counts the sale list.
            if (!store.isContainer() && sales != null && sales.size() > 0 && store.show_sales && !itemsOnly) {
                sections.add(new StoreFragmentSection("SALES", sales, 0) {
                    @Override
                    View getRowView(int row) {
                        NewSaleItem item = sales.get(row);
                        return item.getView(inflater, null, null);
                    }
                });
            }

            if (!store.isContainer() && featuredProducts != null && featuredProducts.size() > 0 && !itemsOnly) {
                // Rows come from the list passed in. StoreRowItem.getView ignores the null
                // convertView and parent it is given.
                sections.add(new StoreFragmentSection("FEATURED ITEMS", featuredProducts, 0) {
                    @Override
                    View getRowView(int row) {
                        if (!hasItemsToDisplay()) return null;
                        StoreRowItem item = (StoreRowItem) items.get(row);
                        return item != null ? item.getView(inflater, null, null) : null;
                    }

                    @Override
                    int numberOfRows() {
                        return hasItemsToDisplay() ? items.size() : 0;
                    }
                });
            }

            // The products section is kept even in itemsOnly mode, and uses itemsTitle as its
            // heading.
            if (!store.isContainer() && products != null && products.size() > 0) {
                sections.add(new StoreFragmentSection(itemsTitle, products, 0) {
                    @Override
                    View getRowView(int row) {
                        if(!hasItemsToDisplay()) return null;
                        StoreRowItem item = (StoreRowItem) items.get(row);
                        return  item != null ? item.getView(inflater, null, null) : null;
                    }

                    @Override
                    int numberOfRows() {
                        return hasItemsToDisplay() ? items.size() : 0;
                    }
                });
            }

            // The sections already hold these lists through their own fields and closures. These
            // assignments only keep copies on the adapter.
            this.featuredProducts = featuredProducts;
            this.products = products;
            this.store = store;
        }

        public int numberOfSections() {
            return sections.size();
        }

        /**
         * Any index outside 0 to size-1 returns null, and each caller then returns 0, null or
         * false.
         */
        private StoreFragmentSection getValidSection(int section) {
            return sections != null && section >= 0 && section <= sections.size()-1 ? sections.get(section) : null;
        }

        public int numberOfRows(int section) {
            StoreFragmentSection s = getValidSection(section);
            if (s == null) return 0;
            return s.numberOfRows();
        }

        /**
         * A section's getRowItem returns getRowView, so asking for an item builds or fetches the
         * row's view.
         */
        public Object getRowItem(int section, int row) {
            StoreFragmentSection s = getValidSection(section);
            if (s == null) return null;
            return s.getRowItem(row);
        }

        public boolean hasSectionHeaderView(int section) {
            StoreFragmentSection s = getValidSection(section);
            if (s == null) return false;
            return s.hasSectionHeaderView();
        }

        /**
         * All section headers share one view type, because they all come from the same title_row
         * layout.
         */
        public int getSectionHeaderViewTypeCount() {
            return 1;
        }

        public int getSectionHeaderViewType(int section) {
            return 0;
        }

        /**
         * convertView is not reused. Each call delegates to the section, which returns a fresh or
         * shared view.
         */
        public View getRowView(int section, int row, View convertView, ViewGroup parent) {
            StoreFragmentSection s = getValidSection(section);
            if (s == null) return null;
            return s.getRowView(row);
        }

        /**
         * Inflates a new title row on every call, with a fixed gray background and a title colored
         * with storeTextSecondary.
         */
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            StoreFragmentSection sectionRows = getValidSection(section);
            if (sectionRows == null) return null;

            TextView titleView;
            View titleRow = inflater.inflate(getResources().getLayout(R.layout.title_row), null);
            titleRow.setBackgroundColor(Color.parseColor("#EEEEEE"));
            titleView = (TextView) titleRow.findViewById(R.id.section_title_text);
            titleView.setTextColor(Color.parseColor(storeTextSecondary));
            titleView.setText(sectionRows.getTitle());
            return titleRow;
        }

        /**
         * The base section. numberOfRows counts items, getRowView returns null, and a section
         * header shows only when there are items and a non-empty title. Subclasses override
         * getRowView, and sometimes numberOfRows.
         */
        class StoreFragmentSection {
            String title;
            List items;
            int featured;

            StoreFragmentSection() {
                this("", null, 0);
            }

            StoreFragmentSection(String title, List items, int featured) {
                this.title = title;
                this.items = items;
                this.featured = featured;
            }

            String getTitle() {
                return title;
            }

            int numberOfRows() {
                return hasItemsToDisplay() ? items.size() : 0;
            };

            Object getRowItem(int row) {
                return getRowView(row);
            }

            View getRowView(int row) {
                return null;
            }

            /**
             * The header section has null items, so it never gets a section header, even with a
             * title.
             */
            boolean hasSectionHeaderView() {
                return hasItemsToDisplay() && hasTitle();
            }

            boolean hasItemsToDisplay() {
                return items != null && items.size() > 0;
            }

            boolean hasTitle() {
                return title.length() > 0;
            }
        }

        /**
         * Added only when the store has related stores, shows no sales (show_sales off, or sales
         * null or empty) and is not in itemsOnly mode. A container store gets grid rows titled
         * with its description. Any other store gets a single carousel row titled "STORES".
         */
        private void setupRelatedStoreSection(LayoutInflater inflater, final Store store) {
            if (store.related_stores != null && store.related_stores.size() > 0 &&
                    (!store.show_sales || store.sales == null || store.sales.size() <= 0) && !itemsOnly) {

                boolean isContainer = store.isContainer();
                String sectionTitle = isContainer ? store.description : "STORES";

                if (isContainer) {
                    setupContainerStore(store, inflater);
                }

                sections.add(new StoreFragmentSection(sectionTitle, store.related_stores, 0) {
                    @Override
                    View getRowView(int row) {
                        if (!hasItemsToDisplay()) return null;
                        return store.isContainer() ? relatedStoreRows.get(row) : relatedStoresCarousel;
                    }

                    @Override
                    int numberOfRows() {
                        return hasItemsToDisplay() ? (store.isContainer() ? relatedStoreRows.size() : 1) : 0;
                    }
                });
            }
        }

        /**
         * Matches the clicked store's name, in lower case, against two fixed names. A match is
         * needed, together with holidayFlag, to open the new store with the holiday flag set.
         */
        private boolean shouldEnableHolidayLayoutStore(Store store) {
            return holidayFlag && (store.name.toLowerCase().equals("shop by personality") ||
                    store.name.toLowerCase().equals("shop by price"));
        }

        /**
         * Two stores per inflated row: each even index starts a new row. Five stores give three
         * rows, and the third row's right cell is left as inflated. A null entry still uses up its
         * position, so its cell is left unfilled.
         */
        private void setupContainerStore(Store store, LayoutInflater inflater) {

            LinearLayout currentRow = null;
            for (int i = 0; i < store.related_stores.size(); i++) {
                int position = i % 2;
                if (position == 0) {
                    currentRow = (LinearLayout) inflater.inflate(R.layout.related_store_row, null);
                    relatedStoreRows.add(currentRow);
                }

                final Store clickStore = store.related_stores.get(i);
                if (clickStore != null) {
                    View storeItem = currentRow.findViewById(position == 0 ? R.id.store_item_left : R.id.store_item_right);
                    storeItem.setVisibility(View.VISIBLE);

                    TextView storeText = (TextView) storeItem.findViewById(R.id.related_store_text);
                    ImageView imageView = (ImageView) storeItem.findViewById(R.id.related_store_imageview);

                        Glide.with(storeItem).load(clickStore.getCarouselPhotoUrl())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(imageView);
                    // The name is shown in upper case. TextView.setTextSize with one argument uses
                    // scaled pixels.
                    storeText.setText(clickStore.name.toUpperCase());
                    storeText.setTextSize(14);

                    // A click opens a new StoreFragment for that store, by its id, on the
                    // MainNavActivity back stack. The host activity must be a MainNavActivity for
                    // the cast to succeed.
                    storeItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainNavActivity activity = (MainNavActivity) getActivity();
                            StoreFragment fragment = new StoreFragment();
                            Bundle args = new Bundle();
                            args.putString(STORE_ID_EXTRA_KEY, Integer.toString(clickStore.id));
                            if(shouldEnableHolidayLayoutStore(clickStore)) {
                                args.putBoolean(STORE_HOLIDAY_FLAG_EXTRA_KEY, true);
                            }
                            fragment.setArguments(args);
                            activity.pushFragment(fragment);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the RecyclerView, which becomes the related-stores row view, or null when there is
     * no activity. It is made visible under the same condition setupRelatedStoreSection uses for
     * adding its section: related stores present and no sales shown.
     */
    private View setupRelatedStores() {
        RecyclerView recyclerView = null;
        if (getActivity() != null) {
            View relatedStoresCarousel = View.inflate(getContext(), R.layout.related_store_carousel, null);
            recyclerView = (RecyclerView) relatedStoresCarousel.findViewById(R.id.rv_related_stores);
            recyclerView.setAdapter(new RelatedStoresAdapter(store.related_stores));
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            if ((store.related_stores != null && store.related_stores.size() > 0) && (!store.show_sales || store.sales == null || store.sales.size() <= 0)) {
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        }
        return recyclerView;
    }

    /**
     * One list row of up to two products. The featured flags are set only by
     * makeCombinedProductRows and turn on a star in the cell.
     */
    private class StoreRowItem extends HeaderListAdapter.ListItem {

        public Product leftProduct;
        public Product rightProduct;
        public boolean leftFeatured = false;
        public boolean rightFeatured = false;

        public StoreRowItem(Product left, Product right) {
            leftProduct = left;
            rightProduct = right;
        }

        @Override
        public View getView(LayoutInflater inflater,
                            View convertView,
                            ViewGroup parent) {

            // The adapter always passes a null convertView, so a new sale_row is inflated on each
            // call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sale_row, null);
            }

            View leftSideLayout = (View) convertView.findViewById(R.id.sale_row_product_left);
            setupProduct(leftProduct, leftSideLayout, leftFeatured);

            View rightSideLayout = (View) convertView.findViewById(R.id.sale_row_product_right);
            if (rightProduct != null) {
                rightSideLayout.setVisibility(View.VISIBLE);
                setupProduct(rightProduct, rightSideLayout, rightFeatured);
            } else {
                // INVISIBLE instead of GONE keeps the empty right cell's space, so a lone left
                // product keeps the same width as in full rows.
                rightSideLayout.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        private void setupProduct(final Product product, View productLayout, boolean isFeature) {
            final ImageView imageView;
            TextView priceTextView;
            TextView retailPriceTextView;
            TextView nameTextView;

            nameTextView = (TextView) productLayout.findViewById(R.id.sale_product_name);
            // All four border strips take the palette's imageBorder color.
            productLayout.findViewById(R.id.border_top).setBackgroundColor(Color.parseColor(imageBorder));
            productLayout.findViewById(R.id.border_bottom).setBackgroundColor(Color.parseColor(imageBorder));
            productLayout.findViewById(R.id.border_left).setBackgroundColor(Color.parseColor(imageBorder));
            productLayout.findViewById(R.id.border_right).setBackgroundColor(Color.parseColor(imageBorder));
            nameTextView.setTextColor(Color.parseColor(storeTextPrimary));
            // The star is only made visible here, and only if the layout contains one.
            if(isFeature){
                View featuredStar = productLayout.findViewById(R.id.featured_star);
                if(featuredStar != null){
                    featuredStar.setVisibility(View.VISIBLE);
                }
            }

            priceTextView = (TextView) productLayout.findViewById(R.id.sale_product_price);
            priceTextView.setTextColor(Color.parseColor(storeTextPrimary));
            // Prices are parsed with Float.valueOf, so they must be numeric strings. With "#.00",
            // a price of "19.9" is shown as "$19.90".
            DecimalFormat df = new DecimalFormat("#.00");
            priceTextView.setText("$" + df.format(Float.valueOf(product.price)));
            retailPriceTextView = (TextView) productLayout.findViewById(R.id.sale_product_retail_price);
            retailPriceTextView.setText("$" + df.format(Float.valueOf(product.retail_price)));
            // A strikethrough is applied across the whole retail price text.
            Spannable spanText = (Spannable) retailPriceTextView.getText();
            spanText.setSpan(new StrikethroughSpan(), 0, retailPriceTextView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The retail price is hidden when its string equals the price or
            // isRetailPriceLessThanPrice reports it lower, so only a real markdown shows a
            // struck-out price.
            if (product.price.equals(product.retail_price) || product.isRetailPriceLessThanPrice()) { // Hide retail price if it the same or less than price
                retailPriceTextView.setVisibility(View.INVISIBLE);
            }

            nameTextView.setText(product.name);
            imageView = (ImageView) productLayout.findViewById(R.id.sale_image_view);
            // The old bitmap is cleared first, and the view is tagged with the photo URL before
            // Glide loads the new image.
            imageView.setImageBitmap(null);
            imageView.setTag(product.default_photo);
            // The image is forced to a square of productImageWidth on each side.
            imageView.getLayoutParams().height = productImageWidth;
            imageView.getLayoutParams().width = productImageWidth;

            // thumbnail(0.05f) shows a preview at 5% of the target size until the full image
            // arrives.
            Glide.with(imageView).load(product.default_photo).thumbnail(0.05f)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);

            LinearLayout soldOut = (LinearLayout) productLayout.findViewById(R.id.sold_out_layout);
            soldOut.setVisibility(product.sold_out ? View.VISIBLE : View.GONE);

            TextView quantityTextview = (TextView) productLayout.findViewById(R.id.sale_quantity_textview);

            // The label is hidden when the product is sold out, or when limited_quantity is a
            // Boolean and the product is not in carts. Otherwise it shows "Reserved" for products
            // in carts, or a count formatted with %.0f. That format needs a floating-point number:
            // 3.0 prints "Fewer than 3 left".
            if ((product.limited_quantity instanceof Boolean && !product.product_in_carts) || product.sold_out) {
                quantityTextview.setVisibility(View.GONE);
            } else {
                quantityTextview.setText(product.product_in_carts ? "Reserved" : "Fewer than " + String.format("%.0f", product.limited_quantity) + " left");
                quantityTextview.setVisibility(View.VISIBLE);
            }

            productLayout.findViewById(R.id.holiday_shipping_icon).setVisibility(!product.holiday_shipping ? View.GONE : View.VISIBLE);

            // A click opens a ProductFragment with the product passed as a serializable argument.
            // The host activity must be a MainNavActivity.
            productLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainNavActivity activity = (MainNavActivity) getActivity();
                    ProductFragment fragment = new ProductFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("product", product);
                    fragment.setArguments(args);
                    activity.pushFragment(fragment);
                }
            });
        }

    }

    /**
     * A row that inflates the progress layout on every call, ignoring convertView.
     */
    private class ProgressItem extends HeaderListAdapter.ListItem {
        @Override
        public View getView(LayoutInflater inflater,
                            View convertView,
                            ViewGroup parent) {

            return inflater.inflate(R.layout.sale_progress_item, null);

        }
    }

    private void setupItemSize() {
        // The host activity must be attached, because the display comes from its window manager.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        // two products per row, with spacing on both sides and between them
        productImageWidth = (size.x - 8 - 8 - 8)/2;
    }

    private void setupSaleSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Sale rows span the full display width, and saleRowHeight derives their height from it.
        saleWidth = size.x;
    }

    private void setupFilterMargin() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
        // The cast requires the list view's parent to be a LinearLayout, as in
        // setupFilterFragment.
        filterMargin = params.bottomMargin;
    }

    /**
     * Used only for holiday stores, because it needs headerImageView. A special holiday store
     * shows the spacer, name, title and subtitle, uses the store's holiday image when it has one,
     * and gets a 170dp image. Any other store shows only the name, with a 125dp image.
     */
    private void setupImageHeader(Store store, View storeImageHeader) {
        storeImageHeader.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT
        ));

        View containerPlaceholder, storeNamePlaceholder, storeTitlePlaceholder,
                storeSubtitlePlaceholder;

        String headerPhoto = store.getHeaderPhotoUrl();
        containerPlaceholder = storeImageHeader.findViewById(R.id.hub_spacer);

        storeNamePlaceholder = (CustomFontTextView) storeImageHeader.findViewById(R.id.store_name);
        storeTitlePlaceholder = (CustomFontTextView) storeImageHeader.findViewById(R.id.store_title);
        storeSubtitlePlaceholder = (CustomFontTextView) storeImageHeader.findViewById(R.id.store_subtitle);

        // Tags are parsed before specialHolidayStore and the color fields are read below.
        store.parseTags();

        // The display density converts dp to pixels. Without a context it falls back to 1, so dp
        // are used as pixels.
        float px;
        if (getContext() != null) {
            px = getContext().getResources().getDisplayMetrics().density;
        } else {
            px = 1;
        }

        if (store.specialHolidayStore) {
            containerPlaceholder.setVisibility(View.VISIBLE);
            storeNamePlaceholder.setVisibility(View.VISIBLE);
            storeTitlePlaceholder.setVisibility(View.VISIBLE);
            storeSubtitlePlaceholder.setVisibility(View.VISIBLE);
            if(store.holidayStoreImageURL != null){
                headerPhoto = store.holidayStoreImageURL;
            }
            ViewGroup.LayoutParams params = headerImageView.getLayoutParams();
            // Rounded to the nearest pixel. At density 2.0 this is 170 * 2 + 0.5 = 340.5, stored
            // as 340.
            params.height = (int) (170 * px + 0.5f);
            headerImageView.setLayoutParams(params);
            storeImageHeader.requestLayout();

        } else {
            containerPlaceholder.setVisibility(View.GONE);
            storeNamePlaceholder.setVisibility(View.VISIBLE);
            storeTitlePlaceholder.setVisibility(View.GONE);
            storeSubtitlePlaceholder.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = headerImageView.getLayoutParams();
            params.height = (int) (125 * px + 0.5f);
            headerImageView.setLayoutParams(params);
        }

        if (storeNamePlaceholder != null) {
            ((CustomFontTextView)storeNamePlaceholder).setText(store.name);
            ((CustomFontTextView)storeNamePlaceholder).setTextColor(store.titleColor);
        }
        if (storeTitlePlaceholder != null) {
            ((CustomFontTextView)storeTitlePlaceholder).setText(store.title);
            ((CustomFontTextView)storeTitlePlaceholder).setTextColor(store.toptitleColor);
        }
        if (storeSubtitlePlaceholder != null) {
            ((CustomFontTextView)storeSubtitlePlaceholder).setText(store.subtitle);
            ((CustomFontTextView)storeSubtitlePlaceholder).setTextColor(store.subtitleColor);
        }

        // With no header photo URL, the image view keeps whatever it already shows.
        if (headerPhoto != null) {
            Glide.with(storeImageHeader)
                    .asBitmap()
                    .load(headerPhoto)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(headerImageView);
        }
    }

    /**
     * The browse header only shows the store name, and only if the layout has a store_name view.
     */
    private void setupBrowseStoreHeader(Store store, View storeImageHeader) {
        CustomFontTextView storeNamePlaceholder = (CustomFontTextView) storeImageHeader.findViewById(R.id.store_name);
        if(storeNamePlaceholder != null) {
            storeNamePlaceholder.setText(store.name);
        }
    }

    /**
     * Called by the filter panel with the chosen params, which become storeParams for the refetch
     * and for every later page.
     */
    @Override
    public void getWithAppliedFilters(HashMap params) {
        reFetchStore(params);
    }

    /**
     * Opens the sale in a SaleFragment on the MainNavActivity back stack, passing it as a
     * serializable argument.
     */
    private void startSaleIntent(Sale sale) {
        MainNavActivity activity = (MainNavActivity) getActivity();
        SaleFragment fragment = new SaleFragment();
        Bundle args = new Bundle();
        args.putSerializable("sale", sale);
        fragment.setArguments(args);
        activity.pushFragment(fragment);
    }
}
