/*
 * Shows one sale, or a swipeable list of sales, as pages in a ViewPager. Each page is a ListView
 * with a header (photo, optional video button, name, tagline, ending text) above rows of two
 * products. The sale comes from the "sale" argument, or is fetched by URL; setPagerAdapter then
 * builds SalePagerAdapter. Its instantiateItem fills each page's list, first fetching the full
 * sale when the page's copy has no products. SaleRowItem binds each row, opens ProductFragment on
 * tap, and shows a holiday-shipping tooltip. The list's scroll position is saved in onPause and
 * restored when the shared reload flag is set.
 */
package com.obtetix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.obtetix.model.Product;
import com.obtetix.model.Sale;
import com.obtetix.util.ListStateRestorer;
import com.obtetix.util.Responder;
import com.obtetix.util.SalesListManager;
import com.obtetix.util.SharedPreferencesUtils;
import com.obtetix.util.TomoService;
import com.obtetix.util.onboarding.HolidayShippingOnboardingEventFactory;
import com.obtetix.util.onboarding.OnboardingController;
import com.obtetix.util.onboarding.OnboardingKey;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SaleFragment extends BaseFragment {

    public static final String SALE_URL_EXTRA_KEY = "SALE_URL_EXTRA_KEY";
    private Sale sale;
    /**
     * Fallback text for the header name and tagline when the sale has none.
     */
    private final String EMPTY = "";
    /**
     * Pixel width and height of each square product image; setupItemSize sets it before any row is
     * bound.
     */
    private int productImageWidth;
    /**
     * Product whose holiday-shipping tooltip the onboarding controller last reported as shown;
     * rows compare against it by reference to decide which tooltips to hide.
     */
    private Product onboardingProduct;
    /**
     * List of the page most recently built by SalePagerAdapter; onPause saves its scroll state.
     */
    ListView saleListView;
    /**
     * Holds the saved scroll state across the save in onPause and the restore in instantiateItem.
     */
    ListStateRestorer listStateRestorer = new ListStateRestorer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        startLoading();
        super.onCreate(savedInstanceState);
        // Null arguments are treated as an empty bundle so the key lookups below cannot fail; with
        // neither key present, sale stays null and no pager is built.
        final Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        if (arguments.get("sale") != null) {
            sale = (Sale) arguments.get("sale");
        } else if (arguments.getString(SALE_URL_EXTRA_KEY) != null) {
            String saleUrl = arguments.getString(SALE_URL_EXTRA_KEY);
            // The response can arrive after onCreateView has run, so success builds the pager
            // itself from getView(); setPagerAdapter skips the work when that view is null.
            TomoService.getInstance().fetchSale(new Responder<Sale>(getActivity()) {
                @Override
                public void success(Sale freshSale) {

                        sale = freshSale;
                        setPagerAdapter(freshSale, getView());

                }

                @Override
                public void failure(String error) {
                    super.failure(error);
                }
            }, saleUrl);
        }

        // trackViewedSale discards the sale it looks up and logs a NullPointerException instead of
        // letting it propagate, as happens when no view exists yet.
        trackViewedSale();
    }

    @Override public void onPause() {
        super.onPause();
        if (saleListView != null) {
            // Only a list that has been built has state to save.
            listStateRestorer.saveState(saleListView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        startLoading();
        setHasOptionsMenu(true);
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.sale, container, false);

        // Must run before setPagerAdapter, because the row bindings it triggers size images from
        // productImageWidth.
        setupItemSize();
        if (sale != null) {
            setPagerAdapter(sale, rootView);
        }

        return rootView;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Clearing the flag stops a later sale screen from restoring this list's scroll position.
        SharedPreferencesUtils.setShouldReloadState(false, getContext());
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Collects product ids as strings; if iteration throws (for example on a null list), the
     * exception is logged and the ids gathered so far are returned, possibly none.
     */
    private List<String> getProductIds(List<Product> products) {
        startLoading();
        List<String> product_ids = new ArrayList<String> ();
        try {
            for (Product product: products) {
                product_ids.add(Integer.toString(product.id));
            }
        }
        catch(Exception e) {
            Log.i("Get Product Ids", e.getMessage());
        }

        return product_ids;
    }

    private void trackViewedSale() {
        try {
            getCurrentSaleOfPager();
        }
        catch (NullPointerException ex) {
            Log.d("exception", "caught NullPointerException in getCurrentSaleofPager");
        }

    }

    /**
     * Uses the shared SalesListManager list when the "saleList" argument is true and that list
     * exists; otherwise a one-element list holding the selected sale. The pager then opens on the
     * selected sale's index, e.g. list [A, B, C] with B selected gives page 1.
     */
    public void setPagerAdapter(Sale selectedSale, View rootView) {
        startLoading();
        if (rootView != null) {
            ViewPager pager = (ViewPager) rootView.findViewById(R.id.sale_viewpager);
            List<Sale> sales = null;
            if (getArguments().getBoolean("saleList", false)) {
                sales = SalesListManager.getInstance().salesList;
            }
            if (sales == null) {
                sales = new ArrayList<Sale>();
                sales.add(selectedSale);
            }
            pager.setAdapter(new SalePagerAdapter(sales));
            pager.setCurrentItem(sales.indexOf(selectedSale));
        }
    }



    /**
     * Pairs products into two-column rows: five products give rows (0,1), (2,3) and (4, blank).
     * The blank right slot is a new Product with no name, which SaleRowItem hides. The Runnable
     * runs synchronously on the calling thread, and the adapter is set only while the fragment has
     * an activity.
     */
    private void setupListAdapter(final ListView listView, final Sale sale) {
        startLoading();
        final List<HeaderListAdapter.ListItem> listOfItems = new ArrayList<HeaderListAdapter.ListItem>();
        Runnable setupAdapters = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < sale.products.size(); i += 2) {
                    if (i > sale.getProducts().size()) return;
                    Product rightProduct, leftProduct;
                    rightProduct = new Product();
                    leftProduct = sale.products.get(i);
                    int secondItemIndex = i + 1;
                    if (sale.products.size() > secondItemIndex)
                        rightProduct = sale.products.get(secondItemIndex);

                    // Every row keeps the sale's full product list so a tap can pass it on to
                    // ProductFragment.
                    SaleRowItem listRow = new SaleRowItem(sale.products);
                    listRow.leftProduct = leftProduct;
                    listRow.rightProduct = rightProduct;
                    listOfItems.add(listRow);
                }
                if (getActivity() != null) {
                    listView.setAdapter(new HeaderListAdapter(getActivity(), 0, (List) listOfItems));
                }
            }
        };
        setupAdapters.run();

    }

    /**
     * Example: a 1080-pixel-wide screen gives (1080 - 8 - 8 - 8) / 2 = 528 pixels per image.
     */
    private void setupItemSize() {
        startLoading();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int standardMargin = 8;
        int screenWidth = point.x;
        // Two outer margins and one in the middle, split across two columns.
        productImageWidth = ((screenWidth - standardMargin - standardMargin - standardMargin) / 2);
    }

    /**
     * Builds the header on the UI thread and skips it when detached. Each call adds another header
     * view to the list. Both branches load the sale's medium_half photo; only a sale with a video
     * gets a play button that opens its video_url.
     */
    private void setupListViewHeader(ListView listView, Sale sale) {
        final Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                View headerView = activity.getLayoutInflater().inflate(R.layout.sale_header, null);
                if (sale.description != null) {
                    TextView saleDescriptionText = (TextView) headerView.findViewById(R.id.sale_description);
                    saleDescriptionText.setText(Html.fromHtml(sale.description));
                }

                if (sale.video != null) {

                    ImageView imageView = (ImageView) headerView.findViewById(R.id.product_sale_header_imageView);
                    imageView.setImageBitmap(null);
                    // The tag records which URL the view was last asked to show.
                    imageView.setTag(sale.photos.medium_half);
                    Glide.with(SaleFragment.this.getActivity()).load(sale.photos.medium_half).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);

                    ImageButton imageButton = (ImageButton) headerView.findViewById(R.id.play_image_button);
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sale.video.video_url));
                            SaleFragment.this.startActivity(intent);
                        }
                    });
                }
                else {
                    ImageButton imageButton = (ImageButton) headerView.findViewById(R.id.play_image_button);
                    // INVISIBLE keeps the button's space in the header layout.
                    imageButton.setVisibility(View.INVISIBLE);
                    ImageView image = (ImageView) headerView.findViewById(R.id.product_sale_header_imageView);
                    image.setImageBitmap(null);
                    image.setTag(sale.photos.medium_half);
                    Glide.with(SaleFragment.this.getActivity()).load(sale.photos.medium_half).transition(DrawableTransitionOptions.withCrossFade()).into(image);
                }

                String saleTitle = sale.name == null ? EMPTY : sale.name;
                ((TextView) headerView.findViewById(R.id.sale_name)).setText(saleTitle);

                String tagline = sale.tagline == null ? EMPTY : sale.tagline;
                ((TextView) headerView.findViewById(R.id.sales_tagline)).setText(tagline);

                TextView endingText =(TextView) headerView.findViewById(R.id.sale_time_left_textView);
                endingText.setText(sale.endingText());

                View saleHeaderEndingLayout = headerView.findViewById(R.id.sale_header_ending_layout);
                // The whole ending section is removed from layout when the sale says to hide its
                // end.
                saleHeaderEndingLayout.setVisibility(sale.shouldHideSaleEnd() ? View.GONE : View.VISIBLE);

                listView.addHeaderView(headerView);
            }
        });
    }

    /**
     * Reads the pager's adapter and current page from this fragment's view; every caller catches
     * the NullPointerException thrown when the view or adapter is not there yet.
     */
    private Sale getCurrentSaleOfPager() {
        ViewPager activeViewPager = (ViewPager) getView().findViewById(R.id.sale_viewpager);
        if(activeViewPager != null) {
            return ((SalePagerAdapter) activeViewPager.getAdapter()).getSale(activeViewPager.getCurrentItem());
        } else {
            return ((SalePagerAdapter) activeViewPager.getAdapter()).getSale(0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_share_cart, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            // With no current sale there is nothing to share, so the item is hidden; if the lookup
            // throws, the menu is left as inflated.
            if (getCurrentSaleOfPager() == null) {
                MenuItem shareItem = menu.findItem(R.id.menu_share);
                if (shareItem != null) {
                    shareItem.setVisible(false);
                }
            }
        }
        catch (NullPointerException ex) {
            Log.d("exception", "caught NullPointerException in getCurrentSaleofPager");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.menu_share:


            // Returning false when there is no current sale, or no pager adapter yet, leaves the
            // event unhandled.
            Sale currentSale = null;
            try {
                currentSale = getCurrentSaleOfPager();
            }
            catch (NullPointerException ex) {
                Log.d("exception", "caught NullPointerException in getCurrentSaleofPager");
            }
            if (currentSale != null) {
                ((BaseActionBarActivity) getActivity()).share(currentSale);
                return true;
            }
            return false;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One list row showing a left and a right product from the same sale.
     */
    private class SaleRowItem extends HeaderListAdapter.ListItem {
        public Product leftProduct;
        public Product rightProduct;
        private final List<Product> products;
        public SaleRowItem(List<Product> products) {
            this.products = products;
        }

        private View setupView(View view) {
            // Recycled row views may still show a tooltip from an earlier binding, so each side
            // hides it unless that side holds the product whose onboarding was shown.
            if (leftProduct != onboardingProduct) {
                View leftTooltip = view.findViewById(R.id.holiday_shipping_tooltip_left);
                leftTooltip.setVisibility(View.GONE);
            }
            if (rightProduct != onboardingProduct) {
                View rightTooltip = view.findViewById(R.id.holiday_shipping_tooltip_right);
                rightTooltip.setVisibility(View.GONE);
            }
            setupProduct(leftProduct, view.findViewById(R.id.sale_row_product_left));
            View rightProductView = view.findViewById(R.id.sale_row_product_right);
            // Hides the right slot for the unnamed padding product of an odd-sized sale; INVISIBLE
            // keeps the left product at half width.
            if (this.rightProduct == null || this.rightProduct.name == null) {
                rightProductView.setVisibility(View.INVISIBLE);
            }
            else {
                rightProductView.setVisibility(View.VISIBLE);
                setupProduct(rightProduct, rightProductView);
            }
            // Onboarding is attempted for the left product first and for the right only when the
            // left lacks holiday shipping, so a row starts at most one.
            if (leftProduct.holiday_shipping) {
                handleHolidayShippingOnboarding(leftProduct, view.findViewById(R.id.holiday_shipping_tooltip_left));
            }
            else if (rightProduct != null && rightProduct.holiday_shipping) {
                handleHolidayShippingOnboarding(rightProduct, view.findViewById(R.id.holiday_shipping_tooltip_right));
            }
            // Finish loading after a short delay.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishLoading();
                }
            }, 1000);
            return view;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startLoading();
                }
            });
            View retView = null;
            // A fresh row is inflated only when the list has no view to recycle.
            if (convertView == null) {
                retView = inflater.inflate(R.layout.sale_row, null);
                setupView(retView);
            }
            else {
                retView = setupView(convertView);
            }

            return retView;
        }

        /**
         * All view work is posted to the UI thread. The image is forced to a productImageWidth
         * square and Glide first shows a thumbnail at 5% of the full size before cross-fading to
         * the full image.
         */
        private void setupProduct(final Product product, final View view) {
            getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startLoading();
                final ImageView imageView = (ImageView) view.findViewById(R.id.sale_image_view);
                imageView.setImageBitmap(null);
                imageView.setTag(product.default_photo);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(productImageWidth, productImageWidth));
                    Glide.with(view).load(product.default_photo).thumbnail(0.05f).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);

                TextView nameTextView = (TextView)view.findViewById(R.id.sale_product_name);
                TextView priceTextView = (TextView)view.findViewById(R.id.sale_product_price);
                // "#.00" always prints two decimals and no leading zero: 12.5 becomes "$12.50",
                // 0.5 becomes "$.50".
                DecimalFormat df = new DecimalFormat("#.00");
                if (product != null && product.price != null)
                    priceTextView.setText("$"+ df.format(Float.parseFloat(product.price)));
                if (product != null && product.retail_price != null) {
                    TextView retailPriceTextView = (TextView) view.findViewById(R.id.sale_product_retail_price);
                    retailPriceTextView.setText("$" + df.format(Float.parseFloat(product.retail_price)));
                    ((Spannable) retailPriceTextView.getText()).setSpan(new StrikethroughSpan(), 0, retailPriceTextView.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The struck-through retail price is hidden when it equals the price or is
                    // lower; with no price to compare it stays. INVISIBLE keeps the price row's layout.
                    if (product.price != null && (product.price.equals(product.retail_price) || product.isRetailPriceLessThanPrice())) {
                        retailPriceTextView.setVisibility(View.INVISIBLE);
                    }
                }
                nameTextView.setText(product.name);
                LinearLayout soldOutLayout = (LinearLayout) view.findViewById(R.id.sold_out_layout);
                soldOutLayout.setVisibility(product.sold_out ? View.VISIBLE : View.GONE);

                TextView quantityText = (TextView) view.findViewById(R.id.sale_quantity_textview);
                // Hidden when limited_quantity is a Boolean and the product is not in any cart, or
                // when sold out. Otherwise "Reserved" wins for products in carts, even with a
                // Boolean limit; else limited_quantity is formatted with no decimals, e.g. 5.0
                // gives "Fewer than 5 left".
                if ((product.limited_quantity instanceof Boolean && !product.product_in_carts) || product.sold_out) {
                    quantityText.setVisibility(View.GONE);
                } else {
                    String urgencyText = product.product_in_carts ? "Reserved" :
                            "Fewer than " + String.format("%.0f", product.limited_quantity) + " left";
                    quantityText.setText(urgencyText);
                    quantityText.setVisibility(View.VISIBLE);
                }
                // The small holiday-shipping icon is separate from the onboarding tooltip handled
                // in setupView.
                view.findViewById(R.id.holiday_shipping_icon).setVisibility(product.holiday_shipping ? View.VISIBLE : View.GONE);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startLoading();
                        // Setting the flag makes instantiateItem restore this list's scroll
                        // position when the sale page is rebuilt after the product screen.
                        SharedPreferencesUtils.setShouldReloadState(true,  getContext());
                        MainNavActivity mainNavActivity = (MainNavActivity) getActivity();
                        ProductFragment productFragment = new ProductFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("product", product);
                        // Passing the row's whole product list lets the product screen know the
                        // sale's other products.
                        bundle.putParcelableArrayList("productList", (ArrayList) SaleRowItem.this.products);
                        productFragment.setArguments(bundle);
                        mainNavActivity.pushFragment(productFragment);
                    }
                });
            }
          });
        }

        /**
         * Makes the tooltip's HTML link clickable through LinkMovementMethod, then asks the
         * controller to start the holiday-shipping onboarding. When it reports the onboarding as
         * shown, the product is recorded so setupView keeps that product's tooltip visible; the
         * result is also returned.
         */
        private boolean handleHolidayShippingOnboarding(Product product, View view) {
            OnboardingController manager = new OnboardingController(getActivity(), HolidayShippingOnboardingEventFactory.Companion.events(view),
                    OnboardingKey.HOLIDAY_SHIPPING_KEY);
            TextView textView = view.findViewById(R.id.holiday_shipping_tooltip_text_view);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(Html.fromHtml(getResources().getString(R.string.holiday_shipping_with_url_tooltip)));
            boolean onboardingShown = manager.startOnboarding();
            if (onboardingShown) {
                onboardingProduct = product;
            }
            return onboardingShown;
        }
    }

    /**
     * Pager adapter that keeps one list of sales and uses each page's own inflated view as its
     * key.
     */
    class SalePagerAdapter extends PagerAdapter {

        /**
         * May be the shared SalesListManager list itself, so swapSale's replacements are visible
         * through that list too.
         */
        private final List<Sale> manualSaleList;

        public SalePagerAdapter(List<Sale> manualSaleList) {
            this.manualSaleList = manualSaleList;
        }
        public Sale getSale(int position) {
            return manualSaleList.get(position);
        }
        @Override
        public int getCount() {
            return manualSaleList != null ? manualSaleList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Works because instantiateItem returns the page view itself as the key.
            return view == o;
        }

        /**
         * When the page's sale has products, its header and rows are built at once. Otherwise the
         * full sale is fetched, swapped into the list and used to fill the same ListView when it
         * arrives. The page is added to the pager either way, its scroll state restored if the
         * reload flag is set, and its list recorded for onPause.
         */
        @Override
        public Object instantiateItem(View collection, int position) {
            startLoading();
            LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
            ViewGroup viewPager = (ViewGroup) collection;
            View view = inflater.inflate(R.layout.sale_page, viewPager, false);
            final ListView listView = (ListView)view.findViewById(R.id.sale_page_listview);
            Sale nextSale = manualSaleList.get(position);

            if (nextSale.products != null && nextSale.products.size() > 0) {
                setupListViewHeader(listView, nextSale);
                setupListAdapter(listView, nextSale);
            } else {
                TomoService.getInstance().fetchSale(new Responder<Sale>(getActivity()) {
                    @Override
                    public void success(Sale returnedSale) {
                        // The callback can fire after the fragment has left its activity; nothing
                        // is built then.
                        if (getActivity() == null){
                            return;
                        }
                        swapSale(returnedSale);
                            // A fetched sale with no products leaves the page's list empty.
                            if (returnedSale.products != null && returnedSale.products.size() > 0) {
                                setupListViewHeader(listView, returnedSale);
                                setupListAdapter(listView, returnedSale);
                            }

                    }
                }, nextSale);
            }

            viewPager.addView(view);

            if (SharedPreferencesUtils.shouldReloadState(getContext())) {
                listStateRestorer.loadState(listView);
            }
            saleListView = listView;
            return view;
        }

        private void swapSale(Sale sale) {
            startLoading();
            // The position comes from Sale.equals; when no element matches, the list is left
            // unchanged.
            int index = manualSaleList.indexOf(sale);
            if (index >=0) {
                manualSaleList.set(index, sale);
            }
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added and returned as the key.
            container.removeView((View) object);
        }
    }
}
