package com.obtetix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.applidium.headerlistview.HeaderListView;
import com.applidium.headerlistview.SectionAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obtetix.algolia.Algolia;
import com.obtetix.algolia.AlgoliaResultList;
import com.obtetix.algolia.BrandData;
import com.obtetix.algolia.CategoryData;
import com.obtetix.algolia.SaleList;
import com.obtetix.model.Banner;
import com.obtetix.model.Product;
import com.obtetix.model.Sale;
import com.obtetix.model.Sales;
import com.obtetix.model.Store;
import com.obtetix.util.CustomFontTextView;
import com.obtetix.util.DeeplinkDispatch;
import com.obtetix.util.DispatchParser;
import com.obtetix.util.HolidayMenuUpdater;
import com.obtetix.util.ListStateRestorer;
import com.obtetix.util.Responder;
import com.obtetix.util.SalesListManager;
import com.obtetix.util.SharedPreferencesUtils;
import com.obtetix.util.TomoExceptionLogger;
import com.obtetix.util.TomoService;
import com.vorlonsoft.android.rate.AppRate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

public class SalesFragment extends BaseFragment {
    private String RE_ROUTE_TO_STORE = "reroute_to_store";
    /**
     * Argument key read in onCreate: when a URL is stored under it, the first fetch asks
     * TomoService for that URL instead of the default feed. refreshSales(String) takes the same
     * kind of URL for later fetches.
     */
    public static final String SALES_URL_EXTRA_KEY = "SALES_URL_EXTRA_KEY";
    /**
     * True while the list shows search results rather than the home feed. The adapter then hides
     * banners, new and ending sales and the empty-feed row, and only in this mode may the scroll
     * listener request more pages.
     */
    private Boolean IS_SEARCHING_FROM_ALGOLIA = false;
    /**
     * True in the full-list mode reached from a brand, category or see-all choice: products are
     * shown two per row over every loaded hit, brands and categories are hidden, and so is the
     * search field.
     */
    private Boolean IS_READY_TO_SEE_ALL_PRODUCTS = false;
    private HeaderListView headerListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Starts as an empty adapter so code that touches currentAdapter before the first fetch or
     * view creation finds lists, not null. setListItems and setEmptyListItems replace it.
     */
    private SalesSectionAdapter currentAdapter = new SalesSectionAdapter(new ArrayList<>(),new ArrayList<>(),new ArrayList<>(),new ArrayList<>());
    /**
     * Time of the last feed request. refreshSales skips the network while it is under an hour old,
     * and null forces the next refresh to fetch.
     */
    private Date lastFetch;
    /**
     * Sales behind the home sections: the response itself after a fetch, currentSales after a
     * search is cleared, or the copy from shared preferences after reloadState.
     */
    private Sales mSales;
    private List<BannerItem> mBanners;
    /**
     * Per-section item lists built by setSalesReturn. Only entry 0, the search row, is ever read
     * for rows; the list's size sets the row view type count.
     */
    private List<List<HeaderListAdapter.Item>> mItems;
    /**
     * Copy of the latest response with its own new and ending lists, persisted by copyFromSales
     * and used to restore the home feed after a search.
     */
    private Sales currentSales = new Sales();
    private EditText filterText;
    private ImageView backButton;
    private List<Sale> newAndEndingSales = new ArrayList<>();
    private Point newSaleSize;
    private Point endingSaleSize;
    private Point newItemResultImageSize;
    private Point bannerResultImageSize;
    private Point productOnSale;
    private LinearLayout headerSearch;
    private TextView textViewSearch;
    private View viewDivider;
    private ListView listSuggestions;
    /**
     * Scroll state saved just before a paging request and restored in
     * preparingToCheckIfSearchIsEnabled.
     */
    private Parcelable listViewState;
    private RecentSearchSectionAdapter recentSearchSectionAdapter = new RecentSearchSectionAdapter(new ArrayList<>(), new ArrayList<>(), getActivity());
    /**
     * Saves the list position in onPause and puts it back shortly after onResume.
     */
    private ListStateRestorer listStateRestorer = new ListStateRestorer();
    /**
     * Current query text. Written by the text watcher, the suggestion receiver,
     * processAlgoliaFilters and the local filter, and put back into the field whenever the search
     * row is rebuilt.
     */
    private String filterString = "";
    /**
     * Query whose results are on screen; when the incoming query differs, processAlgoliaFilters
     * clears the old lists before adding new hits.
     */
    private String filterAuxString = "";
    /**
     * Search client used for every query; each answer comes back through a Kotlin Function1
     * callback.
     */
    private Algolia algoliaInstantResearch = new Algolia();
    /**
     * Each of these string constants is both the broadcast action registered in onCreate and the
     * name of the extra its receiver reads.
     */
    private final String SEE_ALL_PRODUCTS = "SEE_ALL_PRODUCTS";
    /**
     * Depth of the search flow, mirrored to shared preferences so it survives the view being
     * rebuilt; it is read back in onCreate, on resume and on every back step.
     */
    private StepResult stepResult = StepResult.NONE;
    private final String GO_TO_PRODUCT_SCREEN_DELEGATE = "GO_TO_PRODUCT_SCREEN_DELEGATE";
    private final String GO_TO_SALE_SCREEN_DELEGATE = "GO_TO_SALE_SCREEN_DELEGATE";
    /**
     * Header title switches: both false gives 'Products on sale', brands alone gives 'All
     * categories', and both true give CATEGORY_TITLE plus the browse wording.
     */
    private boolean SHOW_ALL_BRANDS_TITLE = false;
    private boolean SHOW_ALL_CATEGORIES_TITLE = false;
    /**
     * Set whenever an empty-result row is built and cleared by an answer with hits. During a
     * search, a pull to refresh returns to the home feed only while it is true.
     */
    private boolean HAS_EMPTY_RESULT = false;
    private String CATEGORY_TITLE = "";
    private final String CLEAR_RECENT_SEARCHES = "CLEAR_RECENT_SEARCHES";
    private final String SEARCH_WITH_SELECTED_HELPER_LIST_ITEM = "SEARCH_WITH_SELECTED_HELPER_LIST_ITEM";
    private final String SEARCH_WITH_SELECTED_HELPER_LIST_SALE_ITEM = "SEARCH_WITH_SELECTED_HELPER_LIST_SALE_ITEM";
    /**
     * Kind of filter sent with the next search and the value it filters on (a brand name or a
     * category path). Empty text with an empty facetFilter means no search at all.
     */
    private FacetType facetType = FacetType.NONE;
    private String facetFilter = "";
    /**
     * Paging state. page is the zero-based page to request, nbPages and listSize come from the
     * last non-empty answer, isPaging makes the answer append, and loading blocks further page
     * requests until an answer arrives.
     */
    private Integer page = 0;
    private Integer nbPages = 0;
    private Boolean isPaging = false;
    private Integer listSize = 0;
    private Integer previousTotal = 0;
    private Boolean loading = true;
    /**
     * Popular sales offered as suggestions under the search field, filled from the network or from
     * shared preferences.
     */
    private List<Sale> listOfRecommendedSales = new ArrayList<>();
    /**
     * Results of the last search, kept so preparingToCheckIfSearchIsEnabled can put them back into
     * the adapter. They are the adapter's own list objects, not copies, so clearing the adapter's
     * lists empties them too.
     */
    private List<Product> listOfSavedProducts = new ArrayList<>();
    private List<BrandData> listOfSavedBrands = new ArrayList<>();
    private List<CategoryData> listOfSavedCategories = new ArrayList<>();
    /**
     * Page size sent with every search; the scroll listener pages only when the hit count is above
     * it.
     */
    private Integer hitsPerPage = 20;
    /**
     * Divider views of the most recently inflated section header; each header inflation reassigns
     * them.
     */
    private CustomFontTextView dividerDescriptionView;
    private View dividerView;

    /**
     * Search depth: NONE is the home feed, FIRST a results screen, SECOND a drill-down into a full
     * list, a product or a sale. backToHomeSalesScreen moves THIRD to SECOND.
     */
    public enum StepResult {
        NONE,
        FIRST,
        SECOND,
        THIRD
    }

    public SalesFragment() {
        super();
    }

    /**
     * Filter kind for a search: QUERY for text alone, BRAND or CATEGORY together with facetFilter,
     * NONE before any search mode was chosen.
     */
    public enum FacetType {
        QUERY,
        BRAND,
        CATEGORY,
        NONE
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle inputBundle = getArguments();
        String salesURL = null;
        if(inputBundle != null) {
            salesURL = inputBundle.getString(SALES_URL_EXTRA_KEY);
        }

        startingLoadingSalesFragment();
        lastFetch = new Date();
        if (salesURL != null) {
            TomoService.getInstance().fetchSales(fetchSalesResponder(), salesURL);
        } else {
            TomoService.getInstance().fetchSales(fetchSalesResponder());
        }
        setupSaleRowHeights();
        getHotSales();
        // The step is read back from preferences; onDestroy writes NONE, so a new fragment
        // normally starts at the home feed.
        stepResult = SharedPreferencesUtils.getStepResult(getContext());
        registeringBroadCastManagers();
    }

    /**
     * Registers the six receivers with the application's LocalBroadcastManager; onDestroy
     * unregisters the same six. An exception, such as no activity yet, is logged and stops the
     * receivers after it from being registered.
     */
    private void registeringBroadCastManagers() {
        try {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(notifySeeAllProductsDelegate, new IntentFilter(SEE_ALL_PRODUCTS));
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(goToProductDelegate, new IntentFilter(GO_TO_PRODUCT_SCREEN_DELEGATE));
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(goToSaleDelegate, new IntentFilter(GO_TO_SALE_SCREEN_DELEGATE));
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(clearRecentSearchesDelegate, new IntentFilter(CLEAR_RECENT_SEARCHES));
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(searchFromListHelperSelectedItemDelegate, new IntentFilter(SEARCH_WITH_SELECTED_HELPER_LIST_ITEM));
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(searchFromListHelperSelectedSaleItemDelegate, new IntentFilter(SEARCH_WITH_SELECTED_HELPER_LIST_SALE_ITEM));
        }catch(Exception e){
            TomoExceptionLogger.INSTANCE.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.sales, container, false);

        headerListView = new HeaderListView(getActivity().getApplicationContext());
        headerListView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        headerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int i) {
                if(i == SCROLL_STATE_TOUCH_SCROLL) {
                    hideFilterTextKeyboard();
                }
            }

            // Leaving the top row hides the keyboard and being at the top refocuses the field. In
            // search mode it asks for the next page once the end is within five rows. For example,
            // with 30 rows, 8 visible and the first at 17, 30 - 8 = 22 <= 17 + 5, so a page is
            // requested if there are more than 20 hits, pages remain and no answer is pending.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem > 0) {
                    hideFilterTextKeyboard();
                }
                if(firstVisibleItem == 0 && filterText != null && !filterText.isFocused()) {
                    filterText.requestFocus();
                }

                if (IS_SEARCHING_FROM_ALGOLIA) {

                    if (totalItemCount > previousTotal) {
                        previousTotal = totalItemCount;
                    }
                    if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + 5) && IS_READY_TO_SEE_ALL_PRODUCTS && listSize > hitsPerPage && page < nbPages && !loading) {
                        // page is advanced before the search runs, so processAlgoliaFilters asks
                        // for the next page. isPaging tells its callback to append rather than
                        // replace. loading holds back further bumps until that page's answer is in.
                        loading = true;
                        page++;
                        isPaging = nbPages > 1;
                        listViewState = headerListView.getListView().onSaveInstanceState();
                        // The request starts on an AsyncTask thread, which is why the loader
                        // helpers used by processAlgoliaFilters post through runOnUiThread.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                processAlgoliaFilters(filterText.getText(), facetType, facetFilter);
                            }
                        });
                    }
                }
            }
        });

        // Row taps only close the keyboard; each row view sets its own click handling.
        headerListView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                hideFilterTextKeyboard();
                Log.d("CALLED TO HIDE KEYBOARD",String.valueOf(i));
            }
        });

        setupEmptyListView();
        setupSwipeRefreshLayout();
        rootView.addView(swipeRefreshLayout);

        // When the feed arrived before the view existed, the stored items are shown now; otherwise
        // setSalesReturn calls setListItems later.
        if (mItems != null && mSales != null) {
            setListItems(mItems);
        }
        forceHideActionBar(true);
        // Popular sales are requested again with every view creation; shouldFetchHotSales decides
        // whether that reaches the network.
        getHotSales();

        return rootView;
    }

    /**
     * Restores the search screen on resume: shows the search bar when a query or facet is active,
     * puts saved results back at SECOND, reruns the query at FIRST, and restores the scroll state
     * saved when paging. Any exception, such as the search row not yet inflated, is logged.
     */
    private void preparingToCheckIfSearchIsEnabled(){
        try {
            stepResult = SharedPreferencesUtils.getStepResult(getContext());
            facetFilter = SharedPreferencesUtils.getFacetFilter(getContext());

            if (IS_SEARCHING_FROM_ALGOLIA) {
                Boolean changeshowSearchBar = (filterString.length() > 0 || facetType != FacetType.NONE);
                changeUIViewForSearchBar(changeshowSearchBar);
                filterText.setText(filterString);
                if (filterText.getText().length() > 0) {
                    listSuggestions.setVisibility(View.GONE);
                }
            }

            // At SECOND the saved lists go back into the adapter without a request; at FIRST the
            // query runs again after triggerActionSearch's 100 ms post.
            if (stepResult.equals(StepResult.SECOND) && listOfSavedProducts != null && listOfSavedProducts.size() > 0) {
                currentAdapter.products = listOfSavedProducts;
                currentAdapter.categories = listOfSavedCategories;
                currentAdapter.brands = listOfSavedBrands;
                currentAdapter.notifyDataSetChanged();
            }else if(stepResult.equals(StepResult.FIRST)){
                triggerActionSearch();
            }

            if(listViewState != null && headerListView != null){
                headerListView.getListView().onRestoreInstanceState(listViewState);
            }

            forceHideActionBar(true);
        }catch(Exception exc){
            TomoExceptionLogger.INSTANCE.logException(exc);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_refresh, menu);
    }

    @Override
    public void onDestroy() {
        dismissAppRateDialog();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(notifySeeAllProductsDelegate);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(goToProductDelegate);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(goToSaleDelegate);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(clearRecentSearchesDelegate);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(searchFromListHelperSelectedItemDelegate);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(searchFromListHelperSelectedSaleItemDelegate);
        SharedPreferencesUtils.setStepResult(getContext(),StepResult.NONE);
        hideFilterTextKeyboard();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                startLoading();
                refreshSales();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPause(){
        // Saves the list position for onResume and closes the keyboard before the screen is left.
        super.onPause();
        if (headerListView != null) {
            listStateRestorer.saveState(headerListView.getListView());
        }
        hideFilterTextKeyboard();
    }

    public void onResume() {
        // Reapplies the adapter's local text filter when a query is set and restores the list
        // position, then, only while attached, evaluates the rating prompt and restores search
        // state. The action bar is hidden again since startSaleIntent shows it before leaving.
        super.onResume();
        if(headerListView != null) {
            if(headerListView.getListView().getAdapter() != null && filterString.length() > 0){
                ((SalesSectionAdapter) headerListView.getListView().getAdapter()).getFilter().filter(filterString);
            }
            reloadListState();
        }
        if(isAdded()){
            prepareAppRate();
            preparingToCheckIfSearchIsEnabled();
        }
        forceHideActionBar(true);
    }

    /**
     * The saved position is restored 10 ms later through a Handler post, so it runs after the
     * current resume pass rather than inside it.
     */
    private void reloadListState(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listStateRestorer.loadState(headerListView.getListView());
            }
        }, 10l);
    }

    /**
     * Sets BaseFragment's empty view for a failed load; tapping it shows the loader and refreshes,
     * subject to refreshSales' one-hour rule.
     */
    private void setupEmptyListView() {
        try {
            setupEmptyListView(headerListView.getListView(), "Could not load sales.", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startingLoadingSalesFragment();
                    refreshSales();
                }
            });
        }catch (Exception ex){
            TomoExceptionLogger.INSTANCE.logException(ex);
        }
    }

    /**
     * Same empty view with the no-result message, set after a search that returned nothing.
     */
    private void showEmptyListView() {
        try {
            setupEmptyListView(headerListView.getListView(), "There is no result to show.", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startingLoadingSalesFragment();
                    refreshSales();
                }
            });
        } catch (Exception ex) {
            TomoExceptionLogger.INSTANCE.logException(ex);
        }
    }

    /**
     * A pull during a search returns to the home feed only after an empty result, and otherwise
     * just stops the spinner and broadcasts false for the bottom navigation. A pull on the home
     * feed clears lastFetch first, so refreshSales always fetches.
     */
    private void setupSwipeRefreshLayout() {
        try {
            swipeRefreshLayout = new SwipeRefreshLayout(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            swipeRefreshLayout.setLayoutParams(layoutParams);
            ListView listOfProducts = headerListView.getListView();
            headerListView.removeView(listOfProducts);
            swipeRefreshLayout.addView(headerListView.getListView());
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (IS_SEARCHING_FROM_ALGOLIA) {
                        if (HAS_EMPTY_RESULT) {
                            reloadState();
                        } else {
                            setSwipeRefreshing(false);
                            sendNavigationBottomNotification(false);
                        }
                    } else {
                        setSwipeRefreshing(true);
                        lastFetch = null;
                        reloadState();
                        refreshSales();
                    }
                }
            });
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }
    }

    /**
     * Skips the request when the last fetch is at most one hour old (1000 * 60 * 60 = 3,600,000
     * ms), ending the loader and spinner instead. For example, 40 minutes after a fetch nothing is
     * sent; after 61 minutes, or with lastFetch null, the default feed is requested.
     */
    public void refreshSales() {
        if (lastFetch != null && (new Date().getTime() - lastFetch.getTime() <= 1000 * 60 * 60)) {
            finishLoading();
            setSwipeRefreshing(false);
        } else {
            TomoService.getInstance().fetchSales(fetchSalesResponder());
        }
    }

    /**
     * Fetches from the given URL at once, with no age check.
     */
    public void refreshSales(String salesURL){
        TomoService.getInstance().fetchSales(fetchSalesResponder(), salesURL);
    }

    private void setSwipeRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Derives cell sizes from the display width with a 460:310 ratio for sale images. With a 1080
     * px width: new sales 1080x727 (1080 / 460 * 310 = 727.8, truncated), ending sales 540x363,
     * banners 1080x540, product cells 540x540. Brand and category result images use a fixed
     * 177x239.
     */
    private void setupSaleRowHeights() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = (int) ((float) width / 460 * 310);
        newSaleSize = new Point(width, height);
        newItemResultImageSize = new Point(177,239);
        bannerResultImageSize = new Point(width, width/2);
        int matchesHeight = (int) ((float) (width / 2) / 460 * 310);
        endingSaleSize = new Point(width / 2, matchesHeight);
        productOnSale = new Point(width / 2, (width / 2));
    }

    /**
     * Feed callback shared by every fetch. Success copies and persists the response, then rebuilds
     * the list. Failure ends the loader, clears lastFetch so the next refresh retries, and shows
     * an empty adapter only when no feed was shown before.
     */
    private Responder<Sales> fetchSalesResponder() {
        Context context = getContext();
        return new Responder<Sales>(getActivity()) {
            @Override
            public void success(Sales item) {
                copyFromSales(item);
                setSalesReturn(item);
            }

            @Override
            public void failure(String message) {
                super.failure(message);
                finishLoading();
                lastFetch = null;
                if (mItems == null || mItems.size() == 0) {
                    setEmptyListItems();
                }

            }
        };
    }

    /**
     * The new and ending sales are copied into fresh lists, so the lists in currentSales are
     * separate objects from the response's; menu, underperforming sales and banners are shared
     * references. The copy is saved to shared preferences for reloadState.
     */
    private void copyFromSales(Sales salesList) {
        currentSales.new_sales = new ArrayList<>();
        currentSales.ending_sales = new ArrayList<>();
        currentSales.new_sales.addAll(salesList.new_sales);
        currentSales.ending_sales.addAll(salesList.ending_sales);
        currentSales.menu = salesList.menu;
        currentSales.underperforming_sales = salesList.underperforming_sales;
        currentSales.banners = salesList.banners;
        SharedPreferencesUtils.saveSales(currentSales, getContext());
    }

    /**
     * Rebuilds the home list from a response and returns at once when detached. Clearing the
     * search text fires the field's text watcher, and null banners are skipped.
     */
    private void setSalesReturn(Sales sales) {
        try {
            if(getActivity() == null) {
                return;
            }
            HolidayMenuUpdater.INSTANCE.updateMenu(sales.menu);
            lastFetch = new Date();

            if(filterText != null){
                filterText.setText("");
                hideFilterTextKeyboard();
            }

            setSwipeRefreshing(false);
            newAndEndingSales = getNewAndUnderperformingSales(sales);
            newAndEndingSales.addAll(sales.ending_sales);

            // Section 0 holds the search row; entries 1 and 2 are null because banners and new
            // sales come from the adapter's own lists; the last entry holds an empty-results item.
            // Four entries give four row view types.
            mItems = new ArrayList<List<HeaderListAdapter.Item>>();

            List<HeaderListAdapter.Item> searchItemsList = new ArrayList<HeaderListAdapter.Item>();
            searchItemsList.add(new SearchFilterItem());
            mItems.add(searchItemsList);

            mBanners = new ArrayList<BannerItem>();

            List<BannerItem> items = new ArrayList<BannerItem>();


            // Null banners are dropped here, so the banner section's row count is the count of
            // non-null banners.
            for (Banner banner : sales.banners) {
                if (banner != null) {
                    items.add(new BannerItem(banner));
                }
            }

            Log.d("CC", items.toString());
            mBanners = items;

            mItems.add(null);
            mItems.add(null);

            List<HeaderListAdapter.Item> emptyItems = new ArrayList<HeaderListAdapter.Item>();
            emptyItems.add(new EmptyResultsItem());
            mItems.add(emptyItems);

            mSales = sales;

            setListItems(mItems);

            finishLoading();
        } catch (Exception ex) {
            TomoExceptionLogger.INSTANCE.logException(ex);
        }
    }

    /**
     * Returns a new list holding every new sale followed by the underperforming ones, when that
     * list is not null. For example, 3 new and 2 underperforming sales give 5 entries, new ones
     * first.
     */
    private List<Sale> getNewAndUnderperformingSales(Sales salesList) {
        List<Sale> sales = new ArrayList<>();
        sales.addAll(salesList.new_sales);

        if(salesList.underperforming_sales != null){
            sales.addAll(salesList.underperforming_sales);
        }

        return sales;
    }

    /**
     * Pairs ending sales two per row; an odd count leaves the last row's right side null. Five
     * sales give rows (0,1), (2,3) and (4,null).
     */
    private List<HeaderListAdapter.Item> endingSaleItems(Sales sales) {
        List<HeaderListAdapter.Item> items = new ArrayList<>();
        for (int i = 0; i < sales.ending_sales.size(); i += 2) {
            Sale leftSale = sales.ending_sales.get(i);
            Sale rightSale = sales.ending_sales.size() > (i + 1) ? sales.ending_sales.get(i + 1) : null;
            EndingSaleItem item = new EndingSaleItem();
            item.leftSale = leftSale;
            item.rightSale = rightSale;
            items.add(item);
        }

        return items;
    }

    /**
     * Needs mSales to be non-null, since the new-sales list is derived from it. A fresh adapter is
     * built each time, so the previous adapter's lists are dropped, and the list jumps back to the
     * top.
     */
    private void setListItems(List<List<HeaderListAdapter.Item>> items) {
        if (headerListView != null) {
            currentAdapter = new SalesSectionAdapter(items, mBanners, getNewAndUnderperformingSales(mSales), mSales.ending_sales);
            headerListView.setAdapter(currentAdapter);
            headerListView.getListView().setDivider(null);
            headerListView.getListView().setSelector(android.R.color.transparent);
            headerListView.getListView().setSelection(0);
        }
    }

    /**
     * With an empty items list, section 0 has no rows because its lookup fails and counts as 0.
     * Outside a search the empty-list section then shows its single row, since both sale lists are
     * empty.
     */
    private void setEmptyListItems() {
        if (headerListView != null) {
            currentAdapter = new SalesSectionAdapter(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            headerListView.setAdapter(currentAdapter);
        }
    }

    /**
     * Adapter behind every mode. The section order is fixed by the constants below and
     * numberOfRows returns 0 for sections hidden in the current mode, so one adapter serves home,
     * search preview and full list. The fragment swaps or edits its lists in place and then calls
     * notifyDataSetChanged.
     */
    class SalesSectionAdapter extends SectionAdapter implements Filterable {

        public static final int NUMBER_OF_SECTIONS = 9;
        public static final int SALES_SECTION = 0;
        public static final int BANNERS_SECTION = 1;
        public static final int NEW_SALES_SECTION = 2;
        public static final int ENDING_SALES_SECTION = 3;
        public static final int SALE_SECTION = 4;
        public static final int PRODUCT_SECTION = 5;
        public static final int BRAND_SECTION = 6;
        public static final int CATEGORY_SECTION = 7;
        public static final int EMPTY_LIST_SECTION = 8;
        private final List<List<HeaderListAdapter.Item>> items;

        private List<Sale> newSales;
        private List<Sale> endingSales;
        private List<Sale> sales = new ArrayList<>();
        private List<Product> products = new ArrayList<>();
        private List<BrandData> brands = new ArrayList<>();
        private List<CategoryData> categories = new ArrayList<>();
        private List<BannerItem> banners;
        /**
         * Product rows shown in search preview; the last of them carries the more-results button.
         */
        private int listSizeForProducts = 3;

        public SalesSectionAdapter(List<List<HeaderListAdapter.Item>> items, List<BannerItem> banners, List<Sale> newSales, List<Sale> endingSales) {

            super();
            this.items = items;
            this.banners = banners;
            this.newSales = newSales;
            this.endingSales = endingSales;

        }

        @Override
        public int numberOfSections() {
            return NUMBER_OF_SECTIONS;
        }

        @Override
        public int numberOfRows(int section) {
            if (section < 0 || section > NUMBER_OF_SECTIONS - 1) {
                return 0;
            }

            try {
                switch (section) {
                    case BANNERS_SECTION:
                        return IS_SEARCHING_FROM_ALGOLIA ? 0 : banners.size();
                    case SALE_SECTION:
                        return IS_READY_TO_SEE_ALL_PRODUCTS ? 0 : sales.size();
                    case NEW_SALES_SECTION:
                        return IS_SEARCHING_FROM_ALGOLIA ? 0 : newSales.size();
                    case ENDING_SALES_SECTION:
                        return IS_SEARCHING_FROM_ALGOLIA ? 0 : ((endingSales.size() / 2) + endingSales.size() % 2);
                    case PRODUCT_SECTION:
                        if(IS_SEARCHING_FROM_ALGOLIA){
                            // Preview mode shows a fixed three rows whatever the product count.
                            // Full-list mode shows two loaded products per row, rounded up.
                            return !IS_READY_TO_SEE_ALL_PRODUCTS ? listSizeForProducts : ((products.size() / 2) + products.size() % 2);
                        }else{
                            return products.size();
                        }
                    case BRAND_SECTION:
                        return IS_READY_TO_SEE_ALL_PRODUCTS ? 0 : Math.min(brands.size(), 3);
                    case CATEGORY_SECTION:
                        return IS_READY_TO_SEE_ALL_PRODUCTS ? 0 : Math.min(categories.size(), 3);
                    case EMPTY_LIST_SECTION:
                        return (!IS_SEARCHING_FROM_ALGOLIA && newSales.size() == 0 && endingSales.size() == 0) ? 1 : 0;
                    default:
                        return items.get(section).size();
                }
            }catch(Exception ex){
                TomoExceptionLogger.INSTANCE.logException(ex);
                return 0;
            }
        }

        @Override
        public boolean hasSectionHeaderView(int section) {
            switch (section) {
                case NEW_SALES_SECTION:
                    return (IS_SEARCHING_FROM_ALGOLIA || newSales.size() <= 0) ? false : true;
                case ENDING_SALES_SECTION:
                    return (IS_SEARCHING_FROM_ALGOLIA || endingSales.size() <= 0) ? false : true;
                case SALE_SECTION:
                    return (IS_SEARCHING_FROM_ALGOLIA || sales.size() <= 0) ? false : true;
                case PRODUCT_SECTION:
                    return products.size() <= 0 ? false : true;
                case BRAND_SECTION:
                    return (brands.size() <= 0 || IS_READY_TO_SEE_ALL_PRODUCTS) ? false : true;
                case CATEGORY_SECTION:
                    return (categories.size() <= 0 || IS_READY_TO_SEE_ALL_PRODUCTS) ? false : true;
                default:
                    return false;
            }
        }

        @Override
        public int getRowViewTypeCount() {
            return items.size();
        }

        @Override
        public int getRowItemViewType(int section, int row) {
            return ((HeaderListAdapter.Item) getRowItem(section, row)).getViewType();
        }

        @Override
        public Object getRowItem(int section, int row) {
            try {
                switch (section) {
                    case SALES_SECTION:
                        return items.get(SALES_SECTION).get(row);
                    case BANNERS_SECTION:
                        return getBannerItem(row);
                    case NEW_SALES_SECTION:
                        return getNewSaleItem(row);
                    case ENDING_SALES_SECTION:
                        return getEndingSaleItem(row);
                    case PRODUCT_SECTION:
                        return getProductItem(row);
                    case BRAND_SECTION:
                        return getBrandItem(row);
                    case CATEGORY_SECTION:
                        return getCategoryItem(row);
                    case EMPTY_LIST_SECTION:
                        if (IS_SEARCHING_FROM_ALGOLIA && page <= nbPages && listSize > 0) {
                            return null;
                        }
                        return getEmptyListItem();
                    default:
                        return items.get(SALES_SECTION).get(row);
                }
            } catch (Exception ex) {
                TomoExceptionLogger.INSTANCE.logException(ex);
                return getEmptyListItem();
            }
        }

        @Override
        public View getRowView(int section, int row, View convertView, ViewGroup parent) {
            return ((HeaderListAdapter.Item) getRowItem(section, row)).getView(LayoutInflater.from(getActivity().getApplicationContext()), convertView, parent);
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.sales_header, parent, false);

            dividerView = (View) view.findViewById(R.id.sales_header_textview_divider_view);
            if(dividerView != null){
                dividerView.setVisibility(IS_READY_TO_SEE_ALL_PRODUCTS ? View.VISIBLE : View.GONE);
            }

            dividerDescriptionView = (CustomFontTextView) view.findViewById(R.id.sales_header_divider_view_description_textview);
            if(dividerDescriptionView != null){
                String descriptionText = facetType.equals(FacetType.BRAND) ? facetFilter : filterString;
                dividerDescriptionView.setText(SHOW_ALL_CATEGORIES_TITLE ? "Browse through our entire collection of items." : "Showing results matching \u2018" + descriptionText + "\u2018");
            }

            View dividerTextView = (View) view.findViewById(R.id.sales_header_textview_divider);
            if (dividerTextView != null) {
                dividerTextView.setVisibility(IS_SEARCHING_FROM_ALGOLIA && !IS_READY_TO_SEE_ALL_PRODUCTS ? View.VISIBLE : View.GONE);
            }
            TextView textView = (TextView) view.findViewById(R.id.sales_header_textview);
            if (textView != null) {
                textView.setGravity(IS_SEARCHING_FROM_ALGOLIA ? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.CENTER);
                String text = "NEW ARRIVALS";
                switch (section) {
                    case SALE_SECTION:
                        textView.setText("TODAY'S RESULT SALES");
                        break;
                    case NEW_SALES_SECTION:
                        textView.setText("NEW ARRIVALS");
                        break;
                    case ENDING_SALES_SECTION:
                        textView.setText("ENDING SOON");
                        break;
                    case BRAND_SECTION:
                        textView.setText("Brands");
                        break;
                    case CATEGORY_SECTION:
                        textView.setText("Categories");
                        break;
                    case PRODUCT_SECTION:
                        // A brand tap sets only SHOW_ALL_BRANDS_TITLE, giving 'All categories'; a
                        // category tap sets both, giving the cropped category name; with neither
                        // set the title is 'Products on sale'.
                        text = SHOW_ALL_BRANDS_TITLE ? (SHOW_ALL_CATEGORIES_TITLE ? CATEGORY_TITLE : "All categories") : "Products on sale";
                        textView.setText(text);
                        break;
                    default:
                        if (IS_SEARCHING_FROM_ALGOLIA) {
                            text = getAlgoliaTitle(section);
                        } else {
                            text = newSales.size() > 0 ? "NEW ARRIVALS" : "No items match your search.";
                        }
                        textView.setText(text);
                }
            }
            TextView resultTextView = (TextView) view.findViewById(R.id.sales_header_textview_results);

            if (resultTextView != null) {
                // Hit count of the last answer, shown only in full-list mode, for example '45
                // results'.
                String results = String.valueOf(listSize) + " results";
                resultTextView.setText(results);
                resultTextView.setVisibility(IS_READY_TO_SEE_ALL_PRODUCTS ? View.VISIBLE : View.GONE);
            }

            TextView searchOrBrowseTitleTextView = (TextView) view.findViewById(R.id.sales_header_divider_view_title_textview);
            if(searchOrBrowseTitleTextView != null){
                String title = SHOW_ALL_CATEGORIES_TITLE ? "BROWSE" : "SEARCH";
                searchOrBrowseTitleTextView.setText(title);
            }

            return view;
        }

        /**
         * Titles for sections without their own case in getSectionHeaderView during a search;
         * given those cases, only sections 0, 1 and 8 reach it, and each gets an empty title.
         */
        private String getAlgoliaTitle(int section) {
            switch (section) {
                case SALE_SECTION:
                    return "TODAY'S RESULT SALES";
                case PRODUCT_SECTION:
                    return SHOW_ALL_BRANDS_TITLE ? (SHOW_ALL_CATEGORIES_TITLE ? CATEGORY_TITLE : "All categories") : "Products on sale";
                case BRAND_SECTION:
                    return "Brands";
                case CATEGORY_SECTION:
                    return "Categories";
                default:
                    return "";
            }
        }

        private BannerItem getBannerItem(int row) {
            return banners.get(row);
        }

        /**
         * Builds a new row item on each call, with a click that closes the keyboard and opens the
         * sale.
         */
        private NewSaleItem getNewSaleItem(int row) {
            final Sale sale = newSales.get(row);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideFilterTextKeyboard();
                    startSaleIntent(sale);
                }
            };

            NewSaleItem item = new NewSaleItem(sale, newSaleSize, listener, getActivity());
            return item;
        }

        /**
         * Row r shows ending sales 2r and 2r+1, with the right one null past the end, as in
         * endingSaleItems.
         */
        private EndingSaleItem getEndingSaleItem(int row) {
            int leftIndex = row * 2;
            Sale leftSale = endingSales.get(leftIndex);
            Sale rightSale = endingSales.size() > (leftIndex + 1) ? endingSales.get(leftIndex + 1) : null;
            EndingSaleItem item = new EndingSaleItem();
            item.leftSale = leftSale;
            item.rightSale = rightSale;
            return item;
        }


        class ProductSide {
            public Product leftProduct;
            public Product rightProduct;
        }

        private ProductSide getProductSideItem(int row) {
            // Row r pairs products 2r and 2r+1. For example, row 2 reads indices 4 and 5. Either
            // side is null when the index is past the list.
            int leftIndex = row * 2;
            Product leftProduct = (leftIndex < products.size()) ? products.get(leftIndex) : null;
            Product rightProduct = products.size() > (leftIndex += 1) ? products.get(leftIndex) : null;
            ProductSide side = new ProductSide();
            side.leftProduct = leftProduct;
            side.rightProduct = rightProduct;
            return side;
        }

        /**
         * Same pairing as getProductSideItem, over the sales list.
         */
        private AlgoliaLeftAndRightSideSaleItem getAlgoliaSaleItem(int row) {
            int leftIndex = row * 2;
            Sale leftSale = (leftIndex < sales.size()) ? sales.get(leftIndex) : null;
            Sale rightSale = sales.size() > (leftIndex += 1) ? sales.get(leftIndex) : null;
            AlgoliaLeftAndRightSideSaleItem item = new AlgoliaLeftAndRightSideSaleItem();
            item.leftSale = leftSale;
            item.rightSale = rightSale;
            return item;
        }

        /**
         * Returns an empty placeholder item at once and fetches the sale in the background; when
         * it arrives, its products are appended to products and currentAdapter is redrawn.
         */
        private HeaderListAdapter.Item getSaleItem(int row) {
            Sale sale = sales.get(row);

            TomoService.getInstance().fetchSale(new Responder<Sale>(getActivity()) {
                @Override
                public void success(Sale sale) {
                    products.addAll(sale.products);
                    currentAdapter.notifyDataSetChanged();
                }
            }, sale);


            return new NewAlgoliaSaleItem(null,null,productOnSale);
        }

        /**
         * In search preview, row 2 (listSizeForProducts - 1) carries the more-results button;
         * other rows and all full-list rows do not. The overall hit count and the query are passed
         * along with the two products.
         */
        private HeaderListAdapter.Item getProductItem(int row) {
            ProductSide productSide = getProductSideItem(row);
            Product leftProduct = productSide.leftProduct;
            Product rightProduct = productSide.rightProduct;
            Boolean showMoreResultsButton = (IS_SEARCHING_FROM_ALGOLIA && row == (listSizeForProducts - 1) && !IS_READY_TO_SEE_ALL_PRODUCTS);
            int listSize = SalesFragment.this.listSize;
            Context context = getActivity().getApplicationContext();
            return new NewAlgoliaProductItem(leftProduct, rightProduct, filterString, productOnSale,showMoreResultsButton,listSize,context);
        }

        /**
         * Tapping a brand enters full-list mode filtered by that brand: step SECOND and the brand
         * are persisted, page resets to 0, and the current text is searched with the brand facet.
         */
        private HeaderListAdapter.Item getBrandItem(final int row) {
            final BrandData brand = brands.get(row);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideFilterTextKeyboard();
                    prepareToSeeAllProducts(true);
                    SHOW_ALL_BRANDS_TITLE = true;
                    SHOW_ALL_CATEGORIES_TITLE = false;
                    facetType = FacetType.BRAND;
                    facetFilter = brand.getBrand();
                    String newFilter = filterString;
                    stepResult = StepResult.SECOND;
                    SharedPreferencesUtils.setStepResult(getContext(),stepResult);
                    SharedPreferencesUtils.setFacetFilter(getContext(), brand.getBrand());
                    filterString = newFilter;
                    page = 0;
                    processAlgoliaFilters(filterText.getText(), FacetType.BRAND, brand.getBrand());
                }
            };

            NewAlgoliaBrandItem item = new NewAlgoliaBrandItem(brand, filterString, newItemResultImageSize, listener);
            return item;
        }

        /**
         * Tapping a category does the same with its category path; the header keeps only the last
         * path segment, through cropText.
         */
        private HeaderListAdapter.Item getCategoryItem(final int row) {
            final CategoryData category = categories.get(row);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideFilterTextKeyboard();
                    String title = cropText(category.getCategory());
                    CATEGORY_TITLE = title;
                    prepareToSeeAllProducts(true);
                    SHOW_ALL_BRANDS_TITLE = true;
                    SHOW_ALL_CATEGORIES_TITLE = true;
                    facetType = FacetType.CATEGORY;
                    String newFilter = filterString;
                    stepResult = StepResult.SECOND;
                    SharedPreferencesUtils.setStepResult(getContext(),stepResult);
                    facetFilter = category.getCategory();
                    SharedPreferencesUtils.setFacetFilter(getContext(), category.getCategory());
                    filterString = newFilter;
                    page = 0;

                    processAlgoliaFilters(new SpannableStringBuilder(filterString), FacetType.CATEGORY, category.getCategory());
                }
            };

            NewAlgoliaCategoryItem item = new NewAlgoliaCategoryItem(category, filterString, newItemResultImageSize, listener);
            return item;
        }

        /**
         * Building this item marks the result as empty, which changes what pull-to-refresh does;
         * tapping it returns to the home feed.
         */
        private HeaderListAdapter.Item getEmptyListItem() {
            HAS_EMPTY_RESULT = true;
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadState();
                }
            };
            Boolean algoliaState = IS_SEARCHING_FROM_ALGOLIA;
            int pageNumber = page;
            NewAlgoliaEmptyListItem item = new NewAlgoliaEmptyListItem(listener,algoliaState,pageNumber);
            return item;
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    ArrayList<List<Sale>> results = new ArrayList<>();
                    results.add(filterSaleList(constraint, getNewAndUnderperformingSales(mSales)));
                    results.add(filterSaleList(constraint, mSales.ending_sales));
                    filterResults.values = results;
                    return filterResults;
                }

                private List<Sale> filterSaleList(CharSequence constraint, List<Sale> baseList) {
                    List<Sale> results = new ArrayList<>();
                    for (int i = 0; i < baseList.size(); i++) {
                        Sale s = baseList.get(i);
                        if (saleMatches(constraint, s)) {
                            results.add(s);
                        }
                    }
                    return results;
                }

                // A sale matches when any space-separated word of the constraint occurs in its
                // lowercased name, tagline or one of its Category facet tags. Words are compared
                // as given, so 'boots' matches a sale named 'Winter Boots' while 'Boots' does not.
                // Each call also stores the constraint as filterString.
                private boolean saleMatches(CharSequence constraint, Sale s) {
                    filterString = constraint.toString();
                    String parts[] = filterString.split(" ");
                    for (int j = 0; j < parts.length; j++) {
                        String part = parts[j];
                        if (s.name != null && s.name.toLowerCase().contains(part)) {
                            return true;
                        }

                        if (s.tagline != null && s.tagline.toLowerCase().contains(part)) {
                            return true;
                        }

                        List<String> categories = s.facetTags.get("Category");
                        if (categories != null) {
                            for (int k = 0; k < categories.size(); k++) {
                                String category = categories.get(k);
                                if (category.toLowerCase().contains(part)) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Only a result holding both lists replaces the adapter's lists; the field
                    // gets focus back afterwards.
                    ArrayList<List<Sale>> filteredResults = (ArrayList<List<Sale>>) results.values;
                    if (filteredResults.size() >= 2) {
                        newSales = filteredResults.get(0);
                        endingSales = filteredResults.get(1);
                        getTextFieldSearchFocus();
                    }

                }
            };

            return filter;
        }
    }

    @Override
    public void activateFragment() {
        super.activateFragment();
        forceHideActionBar(true);
    }

    // Store types: 7 is the Samsung store, 5 is Google Play
    private void prepareAppRate(){
        if (TomoService.isSamsung()) {
            setupRateApp(7);
        } else {
            setupRateApp(5);
        }
    }

    /**
     * Configures the AppRate library for the given store type and starts its counting with
     * monitor(); the dialog appears only when the library reports its conditions met. Waits are
     * given in units of 86400000 ms, one day, and the launch count is 15. The positive button
     * opens the store page.
     */
    private void setupRateApp(int storeType){
        AppRate.with(getContext())
                .setStoreType(storeType)
                .setTimeToWait(86400000L, (short) 0)
                .setLaunchTimes((byte) 15)
                .setRemindTimeToWait(86400000L, (short) 1)
                .setRemindLaunchesNumber((byte) 1)
                .setVersionCodeCheck(true)
                .setThemeResId(3)
                .setOnClickButtonListener(which -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        rateApp(storeType);
                    }
                })
                .monitor();

        if (AppRate.with(getContext()).shouldShowRateDialog()) {
            showRateAppDialog();
        }
    }

    /**
     * For store type 5 the dialog is shown only when Google Play services are not reported
     * missing; any other store type goes straight to the library's own condition check.
     */
    private void showRateAppDialog(){
        if (AppRate.with(getContext()).getStoreType() == 5) {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int code = api.isGooglePlayServicesAvailable(getContext());
            if (code != ConnectionResult.SERVICE_MISSING) {
                AppRate.showRateDialogIfMeetsConditions(getActivity());
            }
        } else {
            AppRate.showRateDialogIfMeetsConditions(getActivity());
        }
    }

    /**
     * Opens the store page as a web link in a new document without history. If no activity can
     * handle it, the store app's own scheme is tried instead. Both attempts run only while
     * attached and close the rating dialog afterwards.
     */
    private void rateApp(int storeType){
        final Uri uri = Uri.parse(storeType == 7 ? "https://galaxystore.samsung.com/detail/com.obtetix.samsung" : "https://play.google.com/store/apps/details?id=com.obtetix");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        try {
            if (isAdded()) {
                startActivity(intent);
                dismissAppRateDialog();
            }
        } catch (ActivityNotFoundException e) {
            // specific application not found on device
            Uri fallbackUri = Uri.parse(storeType == 7 ? "samsungapps://ProductDetail" + "com.obtetix.samsung" : "market://details?id=com.obtetix");
            if (isAdded()) {
                startActivity(new Intent(Intent.ACTION_VIEW, fallbackUri));
                dismissAppRateDialog();
            }
        }
    }

    /**
     * Closes the rating dialog when it is showing; called from onDestroy and after the store page
     * opens.
     */
    private void dismissAppRateDialog(){
        if(AppRate.with(getContext()) == null)
            return;
        if(AppRate.with(getContext()).isShowingRateDialog()){
            AppRate.with(getContext()).dismissRateDialog();
        }
    }

    /**
     * Store-type sales fetch their store by related_store_id and open the store screen; all others
     * open the sale screen at once. The action bar is shown for the next screen, and onResume
     * hides it again on return.
     */
    private void startSaleIntent(Sale sale) {
        forceHideActionBar(false);
        if (sale.isStore()) {
            String storeId = String.valueOf(sale.related_store_id);
            startingLoadingSalesFragment();
            TomoService.getInstance().fetchStoreWithID(fetchStoreResponder(sale), storeId);
        } else {
            goToSaleScreen(sale);
        }
    }

    /**
     * On success pushes a StoreFragment that carries the store as a Parcelable; on failure falls
     * back to the sale screen for the same sale.
     */
    public Responder<Store> fetchStoreResponder(final Sale sale) {
        return new Responder<Store>(getActivity()) {
            @Override
            public void success(Store item) {
                finishLoading();
                MainNavActivity activity = (MainNavActivity) getActivity();
                StoreFragment fragment = new StoreFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("store", item);
                fragment.setArguments(bundle);
                activity.pushFragment(fragment);
            }

            @Override
            public void failure(String message) {
                finishLoading();
                super.failure(message);
                goToSaleScreen(sale);
            }
        };
    }

    /**
     * Needs the activity to be MainNavActivity; any exception is logged and a toast is shown.
     */
    private void goToSaleScreen(Sale sale) {
        try {
            MainNavActivity activity = (MainNavActivity) getActivity();
            SaleFragment fragment = new SaleFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("sale", sale);
            // A sale of the feed opens in a pager over the feed's sales.
            List<Sale> feed = mSales == null ? new ArrayList<Sale>() : getNewAndUnderperformingSales(mSales);
            if (mSales != null && mSales.ending_sales != null) feed.addAll(mSales.ending_sales);
            if (feed.contains(sale)) {
                SalesListManager.getInstance().salesList = feed;
                bundle.putBoolean("saleList", true);
            }
            fragment.setArguments(bundle);
            activity.pushFragment(fragment);
        } catch (Exception exc) {
            TomoExceptionLogger.INSTANCE.logException(exc);
            Toast.makeText(getContext(),"Oops! Couldn't complete your request.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decides from the time saved in shared preferences whether popular sales need a request.
     * Whole elapsed hours decide: 0 gives true, 1 to 19 give false, 20 or more give true. For
     * example, 5 hours gives false and 26 hours gives true. With no saved time, now is used, so 0
     * hours and a fetch; a parse failure is logged and also fetches.
     */
    private boolean shouldFetchHotSales(){
        try {
            String dateOfLastSaved = SharedPreferencesUtils.getLastFetchPopularRightNow(getContext());
            if(dateOfLastSaved == null){
                dateOfLastSaved = new Date().toString();
            }
            DateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
            Date date1 = format.parse(dateOfLastSaved);
            long seconds = (new Date().getTime() - date1.getTime()) / 1000;
            long hours = seconds / 3600;
            return hours == 0 ? true : (hours < 20 ? false : true);
        }catch(Exception exc){
            TomoExceptionLogger.INSTANCE.logException(exc);
            return true;
        }
    }

    /**
     * Keeps the last segment of a '>'-separated path and trims the spaces around separators:
     * 'Women > Shoes > Boots' gives 'Boots', and text without '>' comes back whole. A null text is
     * logged and gives an empty string.
     */
    private String cropText(String text){
        try{
            String[] splitedText = text.split("\\s*>\\s*");
            return splitedText[splitedText.length-1];
        }catch(Exception exc){
            TomoExceptionLogger.INSTANCE.logException(exc);
            return "";
        }
    }


    /**
     * Fetches the full product first; on success pushes ProductFragment, saves the current query
     * as a recent search and ends the loader. A null product does nothing.
     */
    private void goToProductScreen(Product product) {
        if (product != null) {
            try {
                startingLoadingSalesFragment();
                TomoService.getInstance().fetchProductById(new Responder<Product>(requireActivity()) {
                    @Override
                    public void success(Product item) {
                        MainNavActivity mainNavActivity = (MainNavActivity) getActivity();
                        ProductFragment productFragment = new ProductFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("product", item);
                        productFragment.setArguments(bundle);
                        mainNavActivity.pushFragment(productFragment);
                        SharedPreferencesUtils.saveRecentSearches(filterString, SalesFragment.this.getContext());
                        hideFilterTextKeyboard();
                        finishLoading();
                    }

                    @Override
                    public void failure(String message) {
                        super.failure(message);
                        finishLoading();
                    }
                }, product);
            } catch (Exception ex) {
                TomoExceptionLogger.INSTANCE.logException(ex);
            }
        }
    }

    /**
     * Runs on the UI thread: focuses the field, turns the icon into the back arrow and shows the
     * suggestions.
     */
    private void triggerFilterTextEventClick(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTextFieldSearchFocus();
                backButton.setImageResource(R.drawable.arrow_back);
                showHelperList();
            }
        });
    }

    /**
     * Rebuilds the suggestion adapter from the stored recent searches and the popular sales on
     * each call, so a cleared history shows at once.
     */
    private void showHelperList() {
        ArrayList<String> recentSearches = SharedPreferencesUtils.getRecentSearches(getContext());
        recentSearchSectionAdapter = new RecentSearchSectionAdapter(recentSearches, listOfRecommendedSales, getActivity());
        recentSearchSectionAdapter.notifyDataSetChanged();
        listSuggestions.setAdapter(recentSearchSectionAdapter);
        turnVisibleListSuggestionsView(View.VISIBLE);
    }

    /**
     * From API 30 the list is set to half the display height, for example 1200 px on a 2400 px
     * display. Below that, 5 * 14 = 70 px is added to its current height on each call, so 300
     * becomes 370. The list and divider show only when the field is empty and the adapter has
     * recent or popular entries.
     */
    private void turnVisibleListSuggestionsView(Integer value) {
        try {
            if (listSuggestions != null) {
                ViewGroup.LayoutParams params = listSuggestions.getLayoutParams();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Display display = getActivity().getDisplay();
                    Point screenSize = new Point();
                    display.getSize(screenSize);
                    int height = screenSize.y / 2;
                    params.height = height;
                }else{
                    int height = params.height;
                    int multiplier = 5;
                    params.height = (int) (height + (multiplier * 14));
                }
                listSuggestions.setLayoutParams(params);

                if(filterText != null && filterText.getText().length() == 0 && (recentSearchSectionAdapter.recent_search.size() > 0 || recentSearchSectionAdapter.popular_right_now.size() > 0)){
                    listSuggestions.setVisibility(View.VISIBLE);
                    viewDivider.setVisibility(View.VISIBLE);
                }else{
                    listSuggestions.setVisibility(View.GONE);
                    viewDivider.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            TomoExceptionLogger.INSTANCE.logException(ex);
        }
    }

    /**
     * Empty text with no facet restores the home feed at once and ends the loader 200 ms later
     * through a post on the field. Anything else starts the loader and sends one search for the
     * current page, handled by the callback below. Any exception ends the loader and is logged.
     */
    private void processAlgoliaFilters(Editable s, FacetType type, String facetAttribute){
        try {
            String sToString = s.toString();
            filterString = s.toString();
            if (sToString.length() == 0 && facetAttribute.length() == 0) {
                mSales = currentSales;
                IS_SEARCHING_FROM_ALGOLIA = false;
                clearSalesProductsBrandsAndCategories();
                currentAdapter.newSales = getNewAndUnderperformingSales(mSales);
                currentAdapter.endingSales = mSales.ending_sales;
                currentAdapter.notifyDataSetChanged();
                getTextFieldSearchFocus();
                filterText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishLoadingSalesFragment();
                    }
                },200l);
            } else {
                startingLoadingSalesFragment();
                // No page is asked for while any search's answer is still out, so a short list
                // does not page on the previous search's counts.
                loading = true;
                // The search is for the current text, page, page size and facet; the answer comes
                // back through invoke.
                algoliaInstantResearch.searchFor(sToString, page, hitsPerPage, type, facetAttribute, new Function1<AlgoliaResultList, kotlin.Unit>() {
                    @Override
                    public kotlin.Unit invoke(AlgoliaResultList resultList) {
                        loading = false;
                        listSize = resultList.getNbHits();
                        if (listSize > 0) {
                            HAS_EMPTY_RESULT = false;
                        }
                        // The text was cleared while the request was out, so the home feed is
                        // restored and the answer is dropped.
                        if (filterText != null && filterText.getText().length() == 0) {
                            clearSalesProductsBrandsAndCategories();
                            currentAdapter.newSales = getNewAndUnderperformingSales(mSales);
                            currentAdapter.endingSales = mSales.ending_sales;
                            IS_SEARCHING_FROM_ALGOLIA = false;
                            currentAdapter.notifyDataSetChanged();
                            getTextFieldSearchFocus();
                            filterText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finishLoadingSalesFragment();
                                }
                            },200l);
                            return kotlin.Unit.INSTANCE;
                        }

                        // Empty answer. When page differs from nbPages or there are no hits, the
                        // lists are emptied and the no-result view is set. When page equals
                        // nbPages with earlier hits, this is the page after the last one: rows
                        // stay and only the loader ends. For example, with nbPages reported as 3,
                        // scrolling requests page 3 and the rows from pages 0 to 2 are kept.
                        if (filterText != null && filterText.getText().length() >= 0 && (resultList.getSales().size() == 0 && resultList.getBrands().size() == 0 && resultList.getProducts().size() == 0)) {
                            if(!page.equals(nbPages) || listSize <= 0) {
                                clearSalesProductsBrandsAndCategories();
                                mSales = currentSales;
                                currentAdapter.newSales = getNewAndUnderperformingSales(mSales);
                                currentAdapter.endingSales = mSales.ending_sales;
                                currentAdapter.newSales.clear();
                                // newSales is a fresh list from getNewAndUnderperformingSales, so
                                // clearing it leaves mSales untouched. endingSales is the same
                                // list object as mSales.ending_sales, so it is replaced, not
                                // cleared, to keep the ending sales held in currentSales.
                                currentAdapter.endingSales = new ArrayList<>();
                                IS_SEARCHING_FROM_ALGOLIA = false;
                                showEmptyListView();
                                currentAdapter.notifyDataSetChanged();
                                filterText.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishLoadingSalesFragment();
                                    }
                                },200l);
                            }else{
                                finishLoadingSalesFragment();
                            }
                            return kotlin.Unit.INSTANCE;
                        }

                        // When the query differs from the one whose results are shown, the old
                        // lists are cleared before hits are added, whatever isPaging says.
                        if (!filterAuxString.equals(filterString)) {
                            clearSalesProductsBrandsAndCategories();
                            filterAuxString = filterString;
                        }

                        // A first result screen moves the step from NONE to FIRST; a deeper step
                        // is kept.
                        stepResult = SharedPreferencesUtils.getStepResult(getContext());
                        if(stepResult.equals(StepResult.NONE)){
                            stepResult = StepResult.FIRST;
                        }
                        SharedPreferencesUtils.setStepResult(getContext(), stepResult);
                        // Counts and the page number come from the answer, so the next page bump
                        // starts from the page the service returned.
                        listSize = resultList.getNbHits();
                        nbPages = resultList.getNbPages();
                        page = resultList.getPage();
                        currentAdapter.newSales.clear();
                        // Same list sharing as above: after a reset, endingSales is
                        // mSales.ending_sales, so it is replaced to keep the stored home data.
                        currentAdapter.endingSales = new ArrayList<>();
                        IS_SEARCHING_FROM_ALGOLIA = true;

                        // A fresh search (isPaging false) replaces the lists. A paging request
                        // appends the next page to the rows already shown.
                        if(!isPaging){
                            clearSalesProductsBrandsAndCategories();
                        }

                        currentAdapter.products.addAll(resultList.getProducts());
                        currentAdapter.brands.addAll(resultList.getBrands());
                        currentAdapter.categories.addAll(resultList.getCategories());
                        // Kept for preparingToCheckIfSearchIsEnabled to put back at SECOND.
                        listOfSavedProducts = currentAdapter.products;
                        listOfSavedBrands = currentAdapter.brands;
                        listOfSavedCategories = currentAdapter.categories;
                        currentAdapter.notifyDataSetChanged();
                        finishLoadingSalesFragment();
                        changeUIViewForSearchBar(true);
                        getTextFieldSearchFocus();
                        return kotlin.Unit.INSTANCE;
                    }
                });
            }
        }catch(Exception ex){
            finishLoadingSalesFragment();
            TomoExceptionLogger.INSTANCE.logException(ex);
        }
    }

    /**
     * The extra turns full-list mode on or off, the facet becomes a plain query on the field's
     * text, and that text is added to recent searches. prepareToSeeAllProducts redraws the list;
     * no new request is sent here.
     */
    private BroadcastReceiver notifySeeAllProductsDelegate = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean seeAllProducts = intent.getBooleanExtra(SEE_ALL_PRODUCTS, false);
                facetType = FacetType.QUERY;
                filterString = filterText.getText().toString();
                prepareToSeeAllProducts(seeAllProducts);
                SharedPreferencesUtils.saveRecentSearches(filterString, getContext());
            }catch(Exception ex){
                TomoExceptionLogger.INSTANCE.logException(ex);
            }
        }
    };

    /**
     * Opens the product named in the extra and persists step SECOND, so the next back step reruns
     * the query at FIRST.
     */
    private BroadcastReceiver goToProductDelegate = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                hideFilterTextKeyboard();
                Product product = intent.getParcelableExtra(GO_TO_PRODUCT_SCREEN_DELEGATE);
                goToProductScreen(product);
                stepResult = StepResult.SECOND;
                SharedPreferencesUtils.setStepResult(getContext(),stepResult);
            }catch(Exception ex){
                TomoExceptionLogger.INSTANCE.logException(ex);
            }
        }
    };

    /**
     * Opens the sale named in the extra and persists step SECOND, like the product receiver.
     */
    private BroadcastReceiver goToSaleDelegate = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                hideFilterTextKeyboard();
                Sale sale = intent.getParcelableExtra(GO_TO_SALE_SCREEN_DELEGATE);
                goToSaleScreen(sale);
                stepResult = StepResult.SECOND;
                SharedPreferencesUtils.setStepResult(getContext(),stepResult);
            }catch(Exception ex){
                TomoExceptionLogger.INSTANCE.logException(ex);
            }
        }
    };

    /**
     * Clears the stored recent searches and rebuilds the suggestion list from the now empty store.
     */
    private BroadcastReceiver clearRecentSearchesDelegate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                hideFilterTextKeyboard();
                SharedPreferencesUtils.clearRecentSearches(getContext());
                recentSearchSectionAdapter.notifyDataSetChanged();
                showHelperList();
            } catch (Exception ex) {
                TomoExceptionLogger.INSTANCE.logException(ex);
            }
        }
    };

    /**
     * A recent-search choice puts that text in the field with the cursor at the end; the field's
     * text watcher then runs the search after its delay, and the loader started here is ended by
     * that search.
     */
    private BroadcastReceiver searchFromListHelperSelectedItemDelegate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String selectedItem = intent.getStringExtra(SEARCH_WITH_SELECTED_HELPER_LIST_ITEM);
                if (selectedItem != null && selectedItem.length() > 0) {
                    startingLoadingSalesFragment();
                    filterString = selectedItem;
                    filterText.requestFocus();
                    filterText.setText(filterString);
                    filterText.setSelection(filterString.length());
                    hideFilterTextKeyboard();
                }
            }catch(Exception ex){
                TomoExceptionLogger.INSTANCE.logException(ex);
            }
        }
    };

    /**
     * A suggested sale is fetched again by id and then opened like any tapped sale, including the
     * store redirect.
     */
    private BroadcastReceiver searchFromListHelperSelectedSaleItemDelegate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Sale sale = intent.getParcelableExtra(SEARCH_WITH_SELECTED_HELPER_LIST_SALE_ITEM);
                if(sale != null){
                    startingLoadingSalesFragment();
                    hideFilterTextKeyboard();
                    TomoService.getInstance().fetchSaleById(new Responder<Sale>(getActivity()) {
                        @Override
                        public void success(Sale sale) {
                            finishLoading();
                            startSaleIntent(sale);
                        }
                    },String.valueOf(sale.id));
                }
            }catch(Exception ex){
                TomoExceptionLogger.INSTANCE.logException(ex);
            }
        }
    };

    /**
     * Clears in place, so every holder of these list objects, listOfSavedProducts,
     * listOfSavedBrands and listOfSavedCategories included, sees them emptied.
     */
    private void clearSalesProductsBrandsAndCategories(){
        currentAdapter.sales.clear();
        currentAdapter.products.clear();
        currentAdapter.brands.clear();
        currentAdapter.categories.clear();
    }

    /**
     * Posts startLoading to the UI thread so callers on other threads, such as the paging
     * AsyncTask, can use it; a missing activity is logged.
     */
    private void startingLoadingSalesFragment() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startLoading();
                }
            });
        } catch (Exception ex) {
            TomoExceptionLogger.INSTANCE.logException(ex);
        }
    }
    /**
     * UI-thread counterpart of startingLoadingSalesFragment for ending the loader.
     */
    private void finishLoadingSalesFragment() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishLoading();
                }
            });
        } catch (Exception ex) {
            TomoExceptionLogger.INSTANCE.logException(ex);
        }
    }

    /**
     * The search row's leading icon: changeUIViewForSearchBar switches it between a search icon
     * and a back arrow, and a tap always takes one step back through backToHomeSalesScreen.
     */
    private void configureBackButton(View view) {
        if (view != null) {
            try {
                backButton = (ImageView) view.findViewById(R.id.back_button_header_search);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        backToHomeSalesScreen();
                    }
                });

            } catch (Exception e) {
                TomoExceptionLogger.INSTANCE.logException(e);
            }
        }
    }

    private OnBackPressedCallback backPressedCallback;

    /**
     * System back callback that takes the same step back as the on-screen arrow.
     */
    private OnBackPressedCallback prepareOnBackButtonListener(){
        return new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backToHomeSalesScreen();
            }
        };
    }

    /**
     * Steps back one level using the persisted step. From FIRST the facet is dropped, the home
     * feed restored and the step becomes NONE. From SECOND the facet is dropped, the query
     * searched again and the step becomes FIRST. THIRD becomes SECOND. For example: brand list,
     * back to the typed query's results, back again to the home feed.
     */
    private void backToHomeSalesScreen() {
        stepResult = SharedPreferencesUtils.getStepResult(getContext());
        if (stepResult.equals(StepResult.FIRST)) {
            SHOW_ALL_BRANDS_TITLE = false;
            SHOW_ALL_CATEGORIES_TITLE = false;
            facetFilter = "";
            SharedPreferencesUtils.setFacetFilter(getContext(), facetFilter);
            facetType = FacetType.QUERY;
            filterText.setText(filterString);
            reloadState();
        }

        if (stepResult.equals(StepResult.THIRD)) {
            stepResult = StepResult.SECOND;
        } else if (stepResult.equals(StepResult.SECOND)) {
            SHOW_ALL_BRANDS_TITLE = false;
            SHOW_ALL_CATEGORIES_TITLE = false;
            facetType = FacetType.QUERY;
            filterText.setText(filterString);
            stepResult = StepResult.FIRST;
            facetFilter = "";
            SharedPreferencesUtils.setFacetFilter(getContext(), facetFilter);
            triggerActionSearch();

        } else if (stepResult.equals(StepResult.FIRST)) {
            stepResult = StepResult.NONE;
        }
        // Redraws for the new step and persists it.
        checkForPreviousStep();
    }

    /**
     * NONE puts the home lists back, empties the query and removes the back callback; any other
     * step leaves full-list mode, resets the up button and broadcasts a load-more request. The
     * search bar is shown for every step but NONE, and the step is persisted last.
     */
    private void checkForPreviousStep(){
        try {
            if (stepResult.equals(StepResult.NONE)) {
                currentAdapter.newSales = getNewAndUnderperformingSales(mSales);
                currentAdapter.endingSales = mSales.ending_sales;
                IS_SEARCHING_FROM_ALGOLIA = false;
                filterString = "";
                filterText.setText("");
                hideFilterTextKeyboard();
                if (backPressedCallback != null) backPressedCallback.remove();
            } else if (stepResult.equals(StepResult.FIRST) && (filterText.getText().length() > 0 || facetFilter.length() > 0)) {
                prepareBackButton(false);
                IS_READY_TO_SEE_ALL_PRODUCTS = false;
                sendShowLoadMoreButtonNotification(true);
            } else {
                prepareBackButton(false);
                IS_READY_TO_SEE_ALL_PRODUCTS = false;
                sendShowLoadMoreButtonNotification(true);
            }
            changeUIViewForSearchBar(stepResult != StepResult.NONE);
            hideFilterTextKeyboard();
            currentAdapter.notifyDataSetChanged();
            SharedPreferencesUtils.setStepResult(getContext(), stepResult);
        }catch(Exception exc){
            TomoExceptionLogger.INSTANCE.logException(exc);
        }
    }

    /**
     * Must run after filterText is assigned, as in SearchFilterItem. Hides the header, label and
     * field in full-list mode; tapping the label opens the search bar with a plain query and the
     * suggestions.
     */
    private void configureTextViewForSearchBar(View view) {
        try{
            headerSearch = (LinearLayout) view.findViewById(R.id.search_header);
            if (headerSearch != null) {
                headerSearch.setVisibility(IS_READY_TO_SEE_ALL_PRODUCTS ? View.GONE : View.VISIBLE);
            }

            textViewSearch = (TextView) view.findViewById(R.id.search_at_touch_of_modern_text);
            textViewSearch.setVisibility(IS_READY_TO_SEE_ALL_PRODUCTS ? View.GONE : View.VISIBLE);
            filterText.setVisibility(IS_READY_TO_SEE_ALL_PRODUCTS ? View.GONE : View.VISIBLE);
            textViewSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    facetType = FacetType.QUERY;
                    changeUIViewForSearchBar(true);
                    showHelperList();
                }
            });
        }catch(Exception exc){
            TomoExceptionLogger.INSTANCE.logException(exc);
        }
    }

    /**
     * true shows the editable field (still hidden in full-list mode), the back arrow and the
     * keyboard; false shows the tap-to-search label with the search icon and hides the keyboard.
     * Either way the value is broadcast for the bottom navigation. Without the search row's views,
     * the exception is logged.
     */
    private void changeUIViewForSearchBar(boolean showSearchBar) {
        try {
            if (showSearchBar) {
                textViewSearch.setVisibility(View.GONE);
                filterText.setVisibility(IS_READY_TO_SEE_ALL_PRODUCTS ? View.GONE : View.VISIBLE);
                headerSearch.setVisibility(View.VISIBLE);
                backButton.setImageResource(R.drawable.arrow_back);
                getTextFieldSearchFocus();
                InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.showSoftInput(filterText, 1);
            } else {
                textViewSearch.setVisibility(View.VISIBLE);
                filterText.setVisibility(View.GONE);
                backButton.setImageResource(R.drawable.search_bar);
                hideFilterTextKeyboard();
            }
            sendNavigationBottomNotification(showSearchBar);
        }catch(Exception exc){
            TomoExceptionLogger.INSTANCE.logException(exc);
        }
    }

    /**
     * Broadcasts locally whether the search bar is up; the same string is both the action and the
     * extra key.
     */
    private void sendNavigationBottomNotification(boolean value){
        Intent intent = new Intent("BOTTOM_NAVIGATION_NOTIFY");
        intent.putExtra("BOTTOM_NAVIGATION_NOTIFY", value);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Broadcasts a request to show the load-more button, using the same action-and-extra string
     * pattern.
     */
    private void sendShowLoadMoreButtonNotification(boolean value){
        Intent intent = new Intent("LOAD_MORE_BUTTON");
        intent.putExtra("LOAD_MORE_BUTTON", value);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Hides the keyboard for the focused view's window, then for the search field's window.
     * Without an activity, a search field or a focused view with a window token, it returns before
     * hiding anything.
     */
    private void hideFilterTextKeyboard() {
      Activity activity = getActivity();
        if(activity == null || filterText == null){
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputManager != null)
        {
            if(activity.getCurrentFocus() == null){
                return;
            }
            if(activity.getCurrentFocus().getWindowToken() == null){
                return;
            }
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
        inputManager.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
    }

    /**
     * Row item for the search header at the top of section 0; its view holds the field, the back
     * or search icon, the tap-to-search label and the suggestion list.
     */
    class SearchFilterItem extends HeaderListAdapter.HeaderItem {

        @Override
        public View getView(LayoutInflater inflater, View view, ViewGroup parent) {
            // Everything is wired only when a search row is inflated. A recycled search row is
            // returned as is, so filterText, backButton and the suggestion list keep pointing at
            // its widgets. Banners share this view type, so a recycled banner is replaced.
            if (view == null || view.findViewById(R.id.search_header_edittext) == null) {
                view = inflater.inflate(R.layout.search_suggestions, parent, false);
                configureBackButton(view);
                // filterText is reassigned to each newly inflated search row, and its text is
                // restored from filterString.
                filterText = (EditText) view.findViewById(R.id.search_header_edittext);
                filterText.setText(filterString);
                getTextFieldSearchFocus();
                filterText.setFocusableInTouchMode(true);
                filterText.setFocusable(true);
                InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.showSoftInput(filterText, 1);
                viewDivider = view.findViewById(R.id.viewDivider);
                listSuggestions = view.findViewById(R.id.listSuggestionsView);

                configureTextViewForSearchBar(view);

                // Returning false lets the field still handle the touch. An unfocused touch opens
                // the suggestions; a focused one forces the keyboard up.
                filterText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (!filterText.isFocused()) {
                            triggerFilterTextEventClick();
                        }else{
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(filterText, InputMethodManager.SHOW_FORCED);
                        }
                        return false;
                    }
                });

                filterText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!filterText.isFocused()) {
                            triggerFilterTextEventClick();
                        }else{
                            InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(filterText, InputMethodManager.SHOW_FORCED);
                        }
                    }
                });
                // Debounces typing: each change cancels the pending search and afterTextChanged
                // schedules a new one 200 ms later, so typing 'boot' quickly sends one search for
                // 'boot'.
                filterText.addTextChangedListener(new TextWatcher() {
                    Handler handler = new Handler();
                    long delay = 200;
                    long last_text_edit = 0;

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        handler.removeCallbacks(input_finish_typing);
                    }
                    @Override
                    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Every edit starts a fresh search from page 0, so its answer replaces the
                        // lists rather than appending.
                        page = 0;
                        isPaging = false;

                        if(getActivity() == null)
                        {
                            return;
                        }
                        if(editable == null)
                        {
                            return;
                        }

                        filterString = editable.toString();
                        if(editable.length() > 0) {
                            turnVisibleListSuggestionsView(View.GONE);
                        }else{
                            turnVisibleListSuggestionsView(View.VISIBLE);
                        }

                        listSuggestions.setVisibility(View.GONE);
                        viewDivider.setVisibility(View.GONE);
                        last_text_edit = System.currentTimeMillis();
                        handler.postDelayed(input_finish_typing, delay);
                    }
                    private Runnable input_finish_typing = new Runnable() {
                        @Override
                        public void run() {
                            if(filterText.getText().toString().length() == 0)
                            {
                                handler.removeCallbacks(input_finish_typing);
                                handler.postDelayed(null, delay);
                            }

                            // With an edit at 1000 ms, the run is due near 1200 ms and the test
                            // compares against 1000 + 200 - 500 = 700, so a run that waited its
                            // delay passes and searches.
                            if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
                                triggerActionSearch();
                            }
                        }
                    };
                });

                // The keyboard's search key searches through triggerActionSearch's 100 ms post,
                // then drops focus, cursor and keyboard. Returning false leaves the default editor
                // action handling in place.
                filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            triggerActionSearch();
                            filterText.clearFocus();
                            filterText.setCursorVisible(false);
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
                        }
                        return false;
                    }
                });
            }

            return view;
        }

    }

    /**
     * Runs the search 100 ms later from the field's handler, with filterString, facetType and
     * facetFilter as they stand at that moment. Needs filterText set; an exception is logged.
     */
    private void triggerActionSearch() {
        try {
            filterText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    processAlgoliaFilters(new SpannableStringBuilder(filterString), facetType,facetFilter);
                }
            }, 100l);
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }
    }

    /**
     * Switches full-list mode on or off, redraws, shows or hides the search label and field, sets
     * the up button, and persists step SECOND whatever the value.
     */
    private void prepareToSeeAllProducts(boolean value) {
        try {
            IS_READY_TO_SEE_ALL_PRODUCTS = value;
            sendNavigationBottomNotification(!IS_READY_TO_SEE_ALL_PRODUCTS);
            currentAdapter.notifyDataSetChanged();
            textViewSearch.setVisibility(IS_READY_TO_SEE_ALL_PRODUCTS ? View.GONE : View.VISIBLE);
            filterText.setVisibility(IS_READY_TO_SEE_ALL_PRODUCTS ? View.GONE : View.VISIBLE);
            prepareBackButton(IS_READY_TO_SEE_ALL_PRODUCTS);
            stepResult = StepResult.SECOND;
            SharedPreferencesUtils.setStepResult(getContext(),stepResult);
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }
    }

    /**
     * Sets the up button to shouldEnable and registers a new back callback whatever the value, so
     * back presses keep coming to backToHomeSalesScreen until checkForPreviousStep reaches NONE
     * and removes it.
     */
    private void prepareBackButton(boolean shouldEnable){
        try {
            MainNavActivity main = (MainNavActivity) getActivity();
            ActionBar actionBar = main.getSupportActionBar();
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(shouldEnable);
            actionBar.setHomeButtonEnabled(shouldEnable);
            // The previous callback is replaced, so only the newest one is registered.
            if (backPressedCallback != null) backPressedCallback.remove();
            backPressedCallback = prepareOnBackButtonListener();
            requireActivity().getOnBackPressedDispatcher().addCallback(requireActivity(), backPressedCallback);
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }
    }

    /**
     * Returns to the home feed without a request. The sales saved in shared preferences are used
     * when they hold ending sales, otherwise currentSales. The field is cleared, the search bar
     * hidden, both modes switched off and the search lists emptied.
     */
    private void reloadState(){
       try {
           Sales savedSales = SharedPreferencesUtils.getSales(getContext());
           if (savedSales.ending_sales != null && savedSales.ending_sales.size() > 0) {
               mSales = savedSales;
           } else {
               mSales = currentSales;
           }
           if (filterText != null) {
               filterText.setText("");
               filterString = "";
           }
           hideFilterTextKeyboard();
           currentAdapter.newSales = getNewAndUnderperformingSales(mSales);
           currentAdapter.endingSales = mSales.ending_sales;
           changeUIViewForSearchBar(false);
           IS_READY_TO_SEE_ALL_PRODUCTS = false;
           IS_SEARCHING_FROM_ALGOLIA = false;
           clearSalesProductsBrandsAndCategories();
           currentAdapter.notifyDataSetChanged();
       }catch(Exception exc){
           TomoExceptionLogger.INSTANCE.logException(exc);
       }
    }

    /**
     * Fetches popular sales when shouldFetchHotSales says so, otherwise loads the saved ones. A
     * non-empty answer replaces and persists the list and refreshes the suggestions if the user is
     * in a search with an empty focused field. An empty answer keeps the current list; a failure
     * loads the saved list.
     */
    private void getHotSales() {
        try {
            if (shouldFetchHotSales()) {
                TomoService.getInstance().fetchHotSales(new Responder<SaleList>(getActivity()) {
                    @Override
                    public void success(SaleList saleList) {
                        if (saleList != null && saleList.sales != null && saleList.sales.size() > 0) {
                            listOfRecommendedSales = new ArrayList<>();
                            listOfRecommendedSales.addAll(saleList.sales);
                            SharedPreferencesUtils.savePopularRightNow(listOfRecommendedSales, SalesFragment.this.getContext());
                            if (IS_SEARCHING_FROM_ALGOLIA && filterText != null && filterText.isFocused() && filterText.getText().length() == 0) {
                                showHelperList();
                            }
                        }
                    }

                    @Override
                    public void failure(String message) {
                        super.failure(message);
                        populateRecommendedListFromLocalSaved();
                    }
                });
            } else {
                populateRecommendedListFromLocalSaved();
            }
        } catch (Exception ex) {
            TomoExceptionLogger.INSTANCE.logException(ex);
        }
    }

    /**
     * Loads the popular sales last saved to shared preferences into a new list.
     */
    private void populateRecommendedListFromLocalSaved() {
        listOfRecommendedSales = new ArrayList<>();
        List<Sale> popularRightNowSales = SharedPreferencesUtils.getPopularRightNowSales(getContext());
        listOfRecommendedSales.addAll(popularRightNowSales);
    }

    /**
     * Needs filterText set; moves focus and a visible cursor to the end of the text.
     */
    private void getTextFieldSearchFocus() {
        filterText.requestFocus();
        filterText.setCursorVisible(true);
        filterText.setSelection(filterText.getText().length());
    }

    /**
     * Shows or hides the support action bar; in both cases the status bar is painted white. An
     * exception, such as no activity, is logged.
     */
    private void forceHideActionBar(boolean hide) {
        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                if (hide) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);
        } catch (Exception ex) {
            TomoExceptionLogger.INSTANCE.logException(ex);
        }
    }

    /**
     * Full-width banner row. Each call inflates a new view; convertView is not reused.
     */
    public class BannerItem extends HeaderListAdapter.HeaderItem {

        private final Banner banner;

        public BannerItem(Banner banner) {
            this.banner = banner;
        }

        @Override
        public View getView(LayoutInflater inflater, View view, ViewGroup parent) {

            View itemView = inflater.inflate(R.layout.banner, parent, false);
            loadBannerImage(banner,itemView);

            Log.d("CC","The banner: " + banner);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A banner with a deeplink opens it unless isSamsung() is true. Inside
                    // MainNavActivity the link is parsed into a dispatch handled in place, and a
                    // link that cannot be parsed is logged. In any other activity
                    // LinkDispatcherActivity receives the link.
                    if(banner.deeplink != null && !banner.isSamsung()) {
                        if(getActivity().getClass().equals(MainNavActivity.class)){
                            Uri uri = Uri.parse(banner.deeplink);
                            DeeplinkDispatch dispatch = DispatchParser.Companion.deepLink(uri);
                            if(dispatch != null){
                                ((MainNavActivity)getActivity()).handleDeeplinkDispatch(dispatch);
                            }else{
                                TomoExceptionLogger.INSTANCE.logException(new Exception("Unable to create dispatch for url: " + uri.toString()));
                            }
                        }else{
                            Intent intent = new Intent(getContext(), LinkDispatcherActivity.class);
                            intent.setData(Uri.parse(banner.deeplink));
                            getContext().startActivity(intent);
                        }
                    }
                }
            });

            return itemView;
        }

        /**
         * Sizes the image to bannerResultImageSize (width by half width) and loads it with a
         * cross-fade. On failure the image is collapsed to 0x0, and returning false lets Glide
         * still set the grey error drawable.
         */
        private void loadBannerImage(Banner banner, View view){
            ImageView imageView = (ImageView) view.findViewById(R.id.banner_imageview);
            imageView.setImageBitmap(null);
            imageView.setTag(banner.image.iphone);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(bannerResultImageSize.x, bannerResultImageSize.y));
                Glide.with(view)
                        .load(banner.image.iphone)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Handle the error case.
                        imageView.setLayoutParams((new LinearLayout.LayoutParams(0,0)));

                        if (e != null) {
                            e.logRootCauses("Glide loading error");
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).error(R.drawable.background_grey).into(imageView);
        }
    }

    /**
     * Two-cell row for a pair of ending sales. With no second sale the right cell is INVISIBLE
     * rather than GONE, so it keeps its place in the layout.
     */
    class EndingSaleItem extends HeaderListAdapter.SecondaryListItem {
        public Sale leftSale;
        public Sale rightSale;

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            final View view = inflater.inflate(R.layout.ending_sale, parent, false);

            View leftSaleItem = (View) view.findViewById(R.id.ending_sale_item_left);

            setupSale(leftSale, leftSaleItem);


            View rightSaleItem = (View) view.findViewById(R.id.ending_sale_item_right);
            if (rightSale != null) {
                rightSaleItem.setVisibility(View.VISIBLE);
                setupSale(rightSale, rightSaleItem);
            } else {
                rightSaleItem.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        /**
         * Clears the previous bitmap, sizes the image to endingSaleSize and loads the half-size
         * photo with Glide; the name is shown upper-cased and a tap opens the sale.
         */
        private void setupSale(final Sale sale, View view) {
            ImageView imageView = (ImageView) view.findViewById(R.id.ending_sale_imageview);
            imageView.setImageBitmap(null);
            imageView.setTag(sale.photos.medium_half);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(endingSaleSize.x, endingSaleSize.y));
            Glide.with(getActivity()).load(sale.photos.medium_half).into(imageView);

            TextView textView = (TextView) view.findViewById(R.id.ending_sale_textview);
            if (textView != null && sale.name != null) {
                textView.setText(sale.name.toUpperCase());
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideFilterTextKeyboard();
                    startSaleIntent(sale);
                }
            });
        }
    }

    /**
     * Same two-cell row as EndingSaleItem, built by getAlgoliaSaleItem for paired search sales.
     */
    class AlgoliaLeftAndRightSideSaleItem extends HeaderListAdapter.SecondaryListItem {
        public Sale leftSale;
        public Sale rightSale;

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            final View view = inflater.inflate(R.layout.ending_sale, parent, false);

            View leftSaleItem = (View) view.findViewById(R.id.ending_sale_item_left);

            setupSale(leftSale, leftSaleItem);


            View rightSaleItem = (View) view.findViewById(R.id.ending_sale_item_right);
            if (rightSale != null) {
                rightSaleItem.setVisibility(View.VISIBLE);
                setupSale(rightSale, rightSaleItem);
            } else {
                rightSaleItem.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        private void setupSale(final Sale sale, View view) {
            ImageView imageView = (ImageView) view.findViewById(R.id.ending_sale_imageview);
            imageView.setImageBitmap(null);
            imageView.setTag(sale.photos.medium_half);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(endingSaleSize.x, endingSaleSize.y));
            Glide.with(getActivity()).load(sale.photos.medium_half).into(imageView);

            TextView textView = (TextView) view.findViewById(R.id.ending_sale_textview);
            if (textView != null && sale.name != null) {
                textView.setText(sale.name.toUpperCase());
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideFilterTextKeyboard();
                    startSaleIntent(sale);
                }
            });
        }
    }

    public interface setFragmentListener {

        void setSalesFragment();

    }
}
