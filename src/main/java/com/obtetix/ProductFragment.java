/*
 * Shows one or more products in a horizontally swipeable pager, where each page is a list whose
 * header holds photos, name, price, variation picker and description, followed by rows for
 * details, an FAQ section, shipping and recently viewed items. Products arrive either by fetching
 * a URL passed in the arguments or as parcelled arguments, and each page then fetches fuller data
 * and asks for protection-plan offers. Per-product state lives in maps keyed by product id, seeded
 * by ProductPagerAdapter and read by the cart button, the offer callbacks and addToCart. The
 * menu's favorite button toggles product and brand favorites optimistically and reverts on
 * failure. Results from the variation picker, FAQ submission and photo viewer come back through
 * onActivityResult.
 */
package com.obtetix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.compose.ui.platform.ComposeView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.islamkhsh.CardSliderIndicator;
import com.github.islamkhsh.CardSliderViewPager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nanigans.android.sdk.NanigansEventManager;
import com.obtetix.checkout.OrderFragment;
import com.obtetix.model.ExtendPlans;
import com.obtetix.model.ExtendPlansResponse;
import com.obtetix.model.Photos_full;
import com.obtetix.model.Product;
import com.obtetix.model.ProductQuestion;
import com.obtetix.model.RecentlyViewedProducts;
import com.obtetix.model.Settings;
import com.obtetix.model.TomoResponse;
import com.obtetix.model.Variation;
import com.obtetix.util.CustomFontButton;
import com.obtetix.util.CustomFontTextView;
import com.obtetix.util.GoogleApiManager;
import com.obtetix.util.Responder;
import com.obtetix.util.SharedPreferencesUtils;
import com.obtetix.util.TomoExceptionLogger;
import com.obtetix.util.TomoService;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltipUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class ProductFragment extends BaseFragment implements OnClickListener, PhotosViewHolderHandler, FavoriteMenuListener {

    /**
     * Argument key for a product URL; when it is present, onActivityCreated fetches the product
     * instead of reading a parcelled one.
     */
    public static final String PRODUCT_URL_EXTRA_KEY = "PRODUCT_URL_EXTRA_KEY";
    /**
     * Request codes that onActivityResult uses to tell apart results from the variation picker,
     * FAQ submission and photo viewer.
     */
    private static final int SELECT_VARIATION_REQUEST_CODE = 1002;
    private static final int SUBMIT_FAQ_REQUEST_CODE = 1003;
    private static final int SELECTED_PHOTO_INDEX_CODE = 1004;
    /**
     * Chosen variation per product id. setupFullProductPage fills it with a default, the picker
     * result or the favorite flag can overwrite it, and destroyItem removes it. addToCart does
     * nothing while the current product has no entry here.
     */
    private final Map<Integer, Variation> selectedVariations = new HashMap<Integer, Variation>();
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Screen height in pixels, set in onCreateView; the photo frame and the card slider are each
     * sized to half of it, so a 2400 pixel screen gives 1200 pixel photos.
     */
    private float screenHeight = 0;
    /**
     * Adapter per page, keyed by the Product object the page was built with. setupFullProductPage
     * replaces the entry, possibly under the freshly fetched product, and the FAQ result handler
     * looks it up with the pager's current product.
     */
    private HashMap<Product, ProductAdapter> productAdapterHash = new HashMap<>();
    private FavoriteButton favoriteButton;
    /**
     * Latest known favorited state per brand id, updated by toggleFavoriteBrand. Other products of
     * the same brand keep their own favoritedBrandID, so the pager listener copies this state onto
     * each product it settles on.
     */
    private HashMap<Integer, Boolean> adjustedFavoriteBrands = new HashMap<>();
    private SimpleTooltip mFavoritesOnboardingTooltip;
    private View mFavoritesOverlayView;
    /**
     * Holds the last product any fetch returned: the deep-link fetch and every page's fetch
     * overwrite it, so it need not match the page on screen.
     */
    public Product theProduct;
    /**
     * Set to true when the pull-to-open handle of the recently viewed row is tapped.
     */
    public Boolean isOpenedRecentlyViewedView = false;
    public ProductAdapter pubProductAdapter;
    /**
     * Pager container from the latest instantiateItem call; the smooth-scroll steps search it for
     * a product list view.
     */
    public View pubContainerView;
    /**
     * Registered in onCreateView and unregistered in onDestroy through the same activity-scoped
     * LocalBroadcastManager.
     */
    private BroadcastReceiver setupExtendPlans = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * Weak, so this fragment does not keep the listener alive; reportItemStatusChanged checks
     * get() before each use.
     */
    public WeakReference<FavoriteItemsListener> favoriteItemsListenerWeakReference;
    /**
     * Maps keyed by product id. The adapter constructor creates the compose view, component and
     * manager for each product, instantiateItem stores the page view, and the plans map is filled
     * only when an offer response has at least one plan. The cart button reads all five for the
     * current product.
     */
    public HashMap<Integer, View> theViewHash = new HashMap<>();
    public HashMap<Integer, ComposeView> extendCartComposeHash = new HashMap<>();
    public HashMap<Integer, ArrayList<ExtendPlans>> extendPlansHash = new HashMap<>();
    public HashMap<Integer, ExtendCartComposeComponent> extendCartComposeComponentHash = new HashMap<>();
    public HashMap<Integer, ExtendCartComposeManagement> extendCartComposeManagementHash = new HashMap<>();
    /**
     * Last product list view handed out by the adapter; instantiateItem and setupFullProductPage
     * both overwrite it.
     */
    public ListView pubListView;
    /**
     * Alert compose view from the most recently fetched page, and setupExtendPlans may replace it
     * with the page's own. While it is null, setupExtendPlans returns before showing any plans.
     */
    public ComposeView extendAlertCartCompose;
    /**
     * Inflates the fragment layout, records the screen height, shows the action bar and starts
     * listening for the local broadcast; pager setup waits for onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu runs, which is where favoriteButton gets created for all
        // the favorite methods.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.product, container, false);
        MainNavActivity mainNavActivity = ((MainNavActivity) getActivity());
        screenHeight = (float) getContext().getResources().getDisplayMetrics().heightPixels;

        forceShowActionBar();

        // Registration is skipped without an activity; onDestroy unregisters under the same
        // condition.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver((setupExtendPlans),
                    new IntentFilter("setup-extend-plans")
            );
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (theProduct != null) {
            String theUrl = theProduct.url;
        }
    }

    /**
     * The receiver is unregistered before super.onDestroy, while getActivity can still return the
     * host.
     */
    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(setupExtendPlans);
        }

        super.onDestroy();
    }

    /**
     * Only the share item is handled here; every other item, including favorite, goes to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            shareButtonClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the pager along one of two paths. If the arguments have a URL, the product is fetched
     * and a one-page pager is built on success. Otherwise the parcelled product is shown, inside
     * its list if one was passed. Both paths hide the loading indicator with a delayed post, and
     * the page listener added at the end keeps the favorite button and recently-viewed
     * registration in step with swipes.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here; each branch below ends it through a delayed finishLoading, on
        // failure as well as on success.
        startLoading();

        // The client is connected here and disconnected in onStop.
        mGoogleApiClient = GoogleApiManager.buildGoogleApiClient(getContext());
        mGoogleApiClient.connect();

        final ViewPager productViewPager = (ViewPager) getView().findViewById(R.id.product_viewpager);
        // Missing arguments are read through an empty bundle, so the getString check below needs
        // no null test.
        Bundle args = getArguments() != null ? (Bundle) getArguments() : new Bundle();

        if (args.getString(PRODUCT_URL_EXTRA_KEY) != null) { // get product and then setup pager for it
            String productURL = args.getString(PRODUCT_URL_EXTRA_KEY);
            TomoService.getInstance().fetchProduct(new Responder<Product>(getActivity()) {
                @Override
                public void success(Product product) {
                    Log.e("Product", String.valueOf(product.variations.size()));
                    trackViewedProduct();

                    // The pager is built first because its adapter constructor seeds the compose
                    // view, component and manager for this product id; getExtendPlans reads those
                    // maps when its offers arrive.
                    setupSingleProductPager(product);

                    theProduct = product;
                    getExtendPlans(theProduct);
                }

                @Override
                public void failure(String error) {
                    super.failure(error);
                    try {
                        // The 1 ms post runs finishLoading on the view's message queue; if the
                        // view is already gone, getView() is null and the exception is logged
                        // instead of crashing.
                        getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finishLoading();
                            }
                        }, 1);
                    } catch (Exception ex) {
                        TomoExceptionLogger.INSTANCE.logException(ex);
                    }
                }
            }, productURL);

        } else { // this isn't a deep link, so the data should already be provided
            // Non-deep-link path: the caller passes the product under "product" and optionally the
            // surrounding list under "productList".
            Product product = (Product) args.get("product");
            theProduct = product;

            // With a list, the pager opens on the tapped product: for products [A, B, C] and
            // product B, setCurrentItem(1). ViewPager clamps an index of -1 to the first page.
            if (((ArrayList) args.getParcelableArrayList("productList")) != null) { // there is a list of products - display within pager so one can swipe between them
                List<Product> products = args.getParcelableArrayList("productList");
                productViewPager.setAdapter(new ProductPagerAdapter(products));
                productViewPager.setCurrentItem(products.indexOf(product));
                // Only the opened product is registered now; the others are registered by the page
                // listener as the user settles on them.
                registerProductForRecentlyViewed(product);
            } else { // there isn't a list of products - just use a single product pager
                setupSingleProductPager(product);
                registerProductForRecentlyViewed(product);
            }

            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishLoading();
                }
            }, 1000);

            trackViewedProduct();
        }

        // Only scroll-state changes are used; selection and scroll offsets are ignored.
        productViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Handled when the user releases and the pager animates to its target, so the
                // current item read here is the page being settled on.
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    Product viewedProduct = getCurrentProductOfPager();
                    // Example: the user favorites brand 7 on page A, so the map holds 7 → true;
                    // swiping to page B of brand 7 with favoritedBrandID 0 sets it to 7, and the
                    // button shows favorited.
                    if (viewedProduct.brand != null && adjustedFavoriteBrands.containsKey(viewedProduct.brand.getId())) {
                        // If we've favorite or unfavorited this brand, and the user leaves and comes back to it, the brand_favorited will be wrong. Just make it correct:
                        viewedProduct.favoritedBrandID = adjustedFavoriteBrands.get(viewedProduct.brand.getId()) ? viewedProduct.brand.getId() : 0;
                    }
                    registerProductForRecentlyViewed(viewedProduct);
                    setFavoriteButtonFavorited((viewedProduct.isFavorited() || viewedProduct.isBrandFavorited()));
                }
            }
        });
    }

    /**
     * Creates the favorite action view and keeps its button in favoriteButton, which the toggle
     * and enable/disable methods use. The initial state comes from the pager's current product and
     * is skipped when the pager has no product yet.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product_menu, menu);
        MenuItem favoriteMenuItem = menu.findItem(R.id.menu_favorite);
        favoriteMenuItem.setActionView(R.layout.favorite_menu_item_layout);
        favoriteButton = (FavoriteButton) favoriteMenuItem.getActionView().findViewById(R.id.favorite_button);
        favoriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteButtonClicked();
            }
        });

        Product viewedProduct = getCurrentProductOfPager();
        if (viewedProduct != null) {
            favoriteButton.setFavorited(viewedProduct.isFavorited() || viewedProduct.isBrandFavorited());
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Removes the cart fragment that showCartPassingVariationIdInBundle added to the child manager
     * under the activity's cart tag. An exception is logged and reported as handled (false),
     * matching the inverted return convention in the comments below.
     */
    @Override
    public boolean handleBackPress() {
        try {
            Fragment maybeCartFrag = getChildFragmentManager().findFragmentByTag(((BaseActionBarActivity) getActivity()).getCartTag());
            if (maybeCartFrag != null) {
                getChildFragmentManager().beginTransaction().remove(maybeCartFrag).commit();
                return false; // it did handle it
            }
            return true; // No cart found, did not handle it
        } catch (Exception ex) {
            TomoExceptionLogger.INSTANCE.logException(ex);
            return false;
        }
    }

    /**
     * Reached from onClick for the reward slug container; the service shows its alert on the host
     * activity.
     */
    public void showRewardCreditInfo(View view) {
        TomoService.getInstance().showRewardCreditAlert(getActivity());
    }

    /**
     * The flag is set on the product before the request, so later settles on the same product send
     * nothing more. It stays set even if the request fails, and the success response is ignored.
     */
    public void registerProductForRecentlyViewed(Product product) {
        if (product.registeredForRecentlyViewed) {
            return;
        }

        product.registeredForRecentlyViewed = true;

        TomoService.getInstance().addRecentlyViewed(Arrays.asList(product), new Responder<TomoResponse>(getActivity()) {
            @Override
            public void success(TomoResponse response) {
            }
        });
    }

    /**
     * Wraps one product in a one-element list so the same pager adapter serves the single-product
     * case; it does nothing once the view is gone and hides loading one second later.
     */
    private void setupSingleProductPager(Product productSale) {
        if (getView() != null) {
            ViewPager itemViewPager = (ViewPager) getView().findViewById(R.id.product_viewpager);
            List<Product> saleItems = new ArrayList<>();
            saleItems.add(productSale);
            itemViewPager.setAdapter(new ProductPagerAdapter(saleItems));
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishLoading();
                }
            }, 1000);
        }
    }

    /**
     * The id sent for plan offers comes from the variations. A single variation gives its
     * product_variation_id. Several variations give the product_variation_id of the one whose id
     * equals the product id. No variations, or none with that id, give the product id itself. For
     * example, variations [{id 10, product_variation_id 99}] sends "99".
     */
    private void getExtendPlans(Product selectedItem) {
        int product_variation_id = 0;
        if (selectedItem.variations != null && selectedItem.variations.size() == 1) {
            product_variation_id = selectedItem.variations.get(0).product_variation_id;
        } else if (selectedItem.variations != null && selectedItem.variations.size() > 0) {
            // Worked example with several variations: [{id 5, product_variation_id 50}, {id 8,
            // product_variation_id 80}] and product id 8 sends "80"; product id 9 matches neither
            // and sends "9".
            Variation foundVariation = selectedItem.variations.stream().filter(variation -> variation.id == selectedItem.id).findAny().orElse(null);
            product_variation_id = foundVariation != null ? foundVariation.product_variation_id : selectedItem.id;
        } else {
            product_variation_id = selectedItem.id;
        }

        Product[] productForExtend = {selectedItem};

        TomoService.getInstance().getExtendPlanProductOffers(String.valueOf(product_variation_id), new Responder<ExtendPlansResponse>(getActivity()){
            @Override
            public void success(ExtendPlansResponse extendPlanProductOffersResponse) {
                // An empty plan list stores nothing, so for this product the cart button later
                // goes straight to addToCart.
                if (extendPlanProductOffersResponse.getPlans().size() > 0) {
                    ArrayList<ExtendPlans> extendPlans = extendPlanProductOffersResponse.getPlans();
                    // Plans are stored under the product id before display, so the cart button can
                    // later find them for the current page.
                    extendPlansHash.put(productForExtend[0].id, extendPlans);

                    ComposeView composeForExtendView = extendCartComposeHash.get(productForExtend[0].id);
                    ExtendCartComposeComponent theExtendCartCompose = extendCartComposeComponentHash.get(productForExtend[0].id);
                    View theView = theViewHash.get(productForExtend[0].id);
                    ExtendCartComposeManagement theManager = extendCartComposeManagementHash.get(productForExtend[0].id);

                    setupExtendPlans(extendPlans, composeForExtendView, theExtendCartCompose, theView, theManager);
                }
            }

            @Override
            public void failure(String error) {
                // On failure nothing is stored for this product, so its cart button adds directly
                // without offering plans.
                super.failure(error);

                Log.e("Extend Offer JSON error", error);
            }
        });
    }

    /**
     * Shows the offered plans inline on a product page. It returns early when there are no plans,
     * no compose view for the product, or no alert compose view yet. When the page view is known,
     * both compose targets are looked up inside that page so content lands in the views actually
     * on screen, not in the detached ComposeView the adapter constructor created. It ends by
     * scrolling the product list 50 pixels on the UI thread.
     */
    private void setupExtendPlans(ArrayList<ExtendPlans> extendPlans, ComposeView composeForExtendView, ExtendCartComposeComponent theExtendCartCompose, View actualPageView, ExtendCartComposeManagement theManager) {
        if (extendPlans == null) {
            return;
        }

        if (extendPlans.size() == 0) {
            return;
        }

        if (composeForExtendView == null) {
            return;
        }

        // Set only after some page's fetch in instantiateItem finds its alert view, so plans
        // arriving earlier are not shown by this call.
        if (extendAlertCartCompose == null) {
            return;
        }

        if (actualPageView != null) {
            // This also repoints the shared alert field at this page's alert view, so later modal
            // prompts use it.
            composeForExtendView = actualPageView.findViewById(R.id.compose_extend_cart_view);
            extendAlertCartCompose = (ComposeView) actualPageView.findViewById(R.id.compose_extend_cart_alert_view);
        }

        if (extendPlans != null && extendPlans.size() > 0) {

            theExtendCartCompose.setContent(composeForExtendView, extendPlans, extendAlertCartCompose, theManager);
        }

        // The activity is null once the fragment is detached, and the scroll below needs it for
        // runOnUiThread.
        if (getActivity() == null) {
            return;
        }

        // runOnUiThread runs at once on the main thread and posts otherwise, so this is safe to
        // call from a network callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListView lv = pubContainerView.findViewById(R.id.product_list_view);
                lv.smoothScrollBy(0, 50);
            }
        });
    }

    /**
     * Shows the plan prompt in the shared alert compose view. When the prompt's callback fires,
     * every plan is deselected, the alert is reset, addToCart runs with the tapped cart button,
     * and the inline plans are redrawn. addToCart reads the plan id from theManager at that
     * moment. Returning null satisfies the callback's return type.
     */
    private void setupExtendModalAlertPlans(ComposeView composeView, View actualPageView, ExtendCartComposeComponent theExtendCartCompose, View theView, ArrayList<ExtendPlans> extendPlans, ExtendCartComposeManagement theManager) {
        if (extendPlans != null && extendPlans.size() > 0) {
            ExtendCartAlertComposeComponent extendAlertCartComponent = new ExtendCartAlertComposeComponent();
            extendAlertCartComponent.setContent(extendAlertCartCompose, extendPlans, any -> {
                for (ExtendPlans extendPlan : extendPlans) {
                    extendPlan.setSelected(false);
                }

                ExtendCartAlertComposeComponent extendAlertComponent = new ExtendCartAlertComposeComponent();
                extendAlertComponent.resetValues(extendAlertCartCompose);

                addToCart(actualPageView);

                setupExtendPlans(extendPlans, composeView, theExtendCartCompose, theView, theManager);

                return null;
            }, theManager);
        }
    }

    /**
     * Handles clicks for the three ids registered with this fragment: the variation button, the
     * cart button and the reward slug container. Any other id throws.
     */
    @Override
    public void onClick(View view) {
        int theId = view.getId();

        switch (theId) {
            case (R.id.product_variation_button):
                selectVariation(view);
                break;

            // Cart button: all per-product state is looked up by the current page's product id, so
            // the tap acts on the page the user sees.
            case (R.id.product_cart_button):
                ComposeView composeForExtendView = extendCartComposeHash.get(getCurrentProductOfPager().id);
                ExtendCartComposeComponent theExtendCartCompose = extendCartComposeComponentHash.get(getCurrentProductOfPager().id);
                View theView = theViewHash.get(getCurrentProductOfPager().id);
                ArrayList<ExtendPlans> extendPlans = extendPlansHash.get(getCurrentProductOfPager().id);
                ExtendCartComposeManagement theManager = extendCartComposeManagementHash.get(getCurrentProductOfPager().id);

                if (extendPlans != null && extendPlans.size() > 0) {
                    // An empty plan id means plans are on offer but none is chosen, so the modal
                    // prompt is shown instead of adding to the cart. A null id is not equal to ""
                    // and goes to the add branch.
                    if (Objects.equals(theManager.getSelectedPlanId(), "")) {
                        setupExtendModalAlertPlans(composeForExtendView, view, theExtendCartCompose, theView, extendPlans, theManager);
                    } else {
                        // Example: with plan "p1" chosen, the cart opens with "p1", then the id is
                        // reset to "" and the plans deselected, so the next tap prompts again.
                        addToCart(view);
                        theManager.setSelectedPlanId("");

                        if (extendPlans != null) {
                            for (ExtendPlans extendPlan : extendPlans) {
                                extendPlan.setSelected(false);
                            }

                            setupExtendPlans(extendPlans, composeForExtendView, theExtendCartCompose, theView, theManager);
                        }


                    }
                } else {
                    addToCart(view);
                    theManager.setSelectedPlanId("");
                }

                break;

            case (R.id.samsung_loyalty_product_slug):
                showRewardCreditInfo(view);
                break;

            default:
                throw new RuntimeException("Not handling click for view: " + view.getId());
        }
    }

    /**
     * The viewer returns the chosen index under "selectedIndex"; handleScrollToSelectedPhoto
     * applies it when the result is RESULT_OK. The list is passed as an ArrayList, as
     * putParcelableArrayListExtra requires.
     */
    @Override
    public void selectedPhotoFrom(Photos_full currentPhoto, List<? extends Photos_full> photos) {
        Intent intent = new Intent(getContext(), ImageViewerActivity.class);
        intent.putExtra("photos_full", currentPhoto);
        intent.putParcelableArrayListExtra("photos_full_list", (ArrayList<? extends Parcelable>) photos);
        startActivityForResult(intent, SELECTED_PHOTO_INDEX_CODE);
    }

    /**
     * Swaps the pull-to-open handle for the recently viewed list and head, fading the list in from
     * alpha 0. When the fade ends, the product list scrolls 1000 pixels over 800 ms. These views
     * are the ones last bound by getRecentsView and stay null until a recents row has been drawn.
     */
    public void showRecentlyViewedItems(Boolean isOpenedState) {
        if (pullToOpenRecentViewed != null) {
            pullToOpenRecentViewed.setVisibility(isOpenedState ? View.GONE : View.VISIBLE);
        }

        if (recentlyViewedList != null) {
            recentlyViewedList.setVisibility(isOpenedState ? View.VISIBLE : View.GONE);
            recentlyViewedList.setAlpha(0);
            recentlyViewedList.animate()
                    .alpha(1f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ListView lv = pubContainerView.findViewById(R.id.product_list_view);
                                    lv.smoothScrollBy(1000, 800);
                                }
                            });
                        }
                    });
        }

        if (recentlyViewedListHead != null) {
            recentlyViewedListHead.setVisibility(isOpenedState ? View.VISIBLE : View.GONE);
            recentlyViewedListHead.setAlpha(1f);
        }
    }

    /**
     * Bound by getRecentsView each time a recents row is drawn, so they point at the most recently
     * bound row.
     */
    View pullToOpenRecentViewed;
    View recentlyViewedList;
    View recentlyViewedListHead;

    /**
     * Nothing is shared while the pager has no current product; the host activity does the actual
     * sharing.
     */
    private void shareButtonClicked() {
        Product viewedProduct = getCurrentProductOfPager();
        if (viewedProduct != null) {
            ((BaseActionBarActivity) getActivity()).share(viewedProduct);
        }
    }

    /**
     * Opens the favorite sheet; the choice comes back through onFavoriteProductSelected or
     * onFavoriteBrandSelected.
     */
    private void favoriteButtonClicked() {
            showFavoriteSheetDialog();
    }

    /**
     * Requires a MainNavActivity host, since the cast would fail otherwise.
     */
    private void goToButtonClicked() {
        ((MainNavActivity) getActivity()).pushFragment(new RecentlyViewedFragment());
    }

    /**
     * The sheet gets the pager's current product under PRODUCT_KEY and is shown through the child
     * fragment manager.
     */
    private void showFavoriteSheetDialog() {
        FavoriteSheetMenuFragment bottomSheetDialogFrag = new FavoriteSheetMenuFragment();

        Bundle extras = new Bundle();
        extras.putParcelable(FavoriteSheetMenuFragment.PRODUCT_KEY, getCurrentProductOfPager());
        bottomSheetDialogFrag.setArguments(extras);
        bottomSheetDialogFrag.show(getChildFragmentManager(), bottomSheetDialogFrag.getTag());
    }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
        }

        /**
         * A cancelled sheet leaves the favorite state and button untouched.
         */
        @Override
        public void onSheetMenuCanceled() {}

        @Override
        public void onFavoriteProductSelected(Product product) { toggleFavoriteProduct(product); }

        @Override
        public void onFavoriteBrandSelected(Product product) {
            toggleFavoriteBrand(product);
        }

    /**
     * Optimistic toggle. A product already favorited resends its favorited variation id, which
     * toggles it off. Otherwise the selected variation's product_variation_id is sent, or 0
     * without a selection. The button flips at once and the server's answer sets the final state.
     * Example: favorited id 0 and selected variation 42 sends 42 and shows favorited; a true
     * answer keeps 42, false sets 0, and a failure restores 0.
     */
    private void toggleFavoriteProduct(final Product product) {
        // The button stays disabled until a callback re-enables it, which prevents a second toggle
        // while a request is pending.
        disableFavoriteButton();
        Variation selectedVariation = selectedVariations.get(product.id);
        final int productVariation = selectedVariation != null ? selectedVariation.product_variation_id : 0;
        final int variationToFavorite = product.favorited_variation_id == 0 ? productVariation : product.favorited_variation_id;

        final int currentFavoriteVariation = product.favorited_variation_id;
        product.favorited_variation_id = variationToFavorite;
        // During the wait the button shows favorited if the product was not favorited before, or
        // if its brand is favorited.
        setFavoriteButtonFavorited(currentFavoriteVariation == 0 || product.isBrandFavorited());

        TomoService.getInstance().toggleFavoriteProduct(variationToFavorite, new Responder<Boolean>(getActivity()) {
            @Override
            public void success(final Boolean isFavorited) {
                if (isFavorited) {
                    product.favorited_variation_id = variationToFavorite;
                } else {
                    product.favorited_variation_id = 0;
                }
                reportItemStatusChanged(product, isFavorited);

                setFavoriteButtonFavorited(isFavorited || product.isBrandFavorited());
                enableFavoriteButton();
            }

            @Override
            public void failure(String message) {
                product.favorited_variation_id = currentFavoriteVariation;
                setFavoriteButtonFavorited(currentFavoriteVariation != 0 || product.isBrandFavorited());
                enableFavoriteButton();
            }
        });
    }

    /**
     * Optimistic brand toggle: favoritedBrandID flips between 0 and the brand id, and the expected
     * state is recorded in adjustedFavoriteBrands for other pages of the brand. Example: brand 7
     * with current 0 sets 7 and records true; a false answer sets 0 and records false; a failure
     * restores 0 and records false. product.brand must not be null.
     */
    private void toggleFavoriteBrand(final Product product) {
        disableFavoriteButton();
        final int brandIDToFavorite = product.brand.getId();
        final int currentFavoriteBrandID = product.favoritedBrandID;
        if (currentFavoriteBrandID != 0) {
            product.favoritedBrandID = 0;
        } else {
            product.favoritedBrandID = brandIDToFavorite;
        }
        adjustedFavoriteBrands.put(brandIDToFavorite, currentFavoriteBrandID == 0);


        setFavoriteButtonFavorited(product.isFavorited() || product.isBrandFavorited());

        TomoService.getInstance().toggleFavoriteBrand(brandIDToFavorite, new Responder<Boolean>(getActivity()) {
            @Override
            public void success(Boolean isFavorited) {
                if (isFavorited) {
                    product.favoritedBrandID = brandIDToFavorite;
                } else {
                    product.favoritedBrandID = 0;
                }
                setFavoriteButtonFavorited(isFavorited || product.isFavorited());
                reportItemStatusChanged(product.brand, isFavorited);
                adjustedFavoriteBrands.put(brandIDToFavorite, isFavorited);
                enableFavoriteButton();
            }

            @Override
            public void failure(String message) {
                product.favoritedBrandID = currentFavoriteBrandID;
                setFavoriteButtonFavorited(currentFavoriteBrandID != 0 || product.isFavorited());
                adjustedFavoriteBrands.put(brandIDToFavorite, currentFavoriteBrandID != 0);
                enableFavoriteButton();
            }
        });
    }

    /**
     * Forwards the change only while the listener is still reachable through the weak reference.
     */
    private void reportItemStatusChanged(Favoritable favoritedItem, boolean isFavorited) {
        if (favoriteItemsListenerWeakReference != null && favoriteItemsListenerWeakReference.get() != null) {
            favoriteItemsListenerWeakReference.get().setItemFavorited(favoritedItem, isFavorited);
        }
    }

    /**
     * favoriteButton is created in onCreateOptionsMenu, so these helpers depend on the menu having
     * been built.
     */
    private void disableFavoriteButton() {
        favoriteButton.setEnabled(false);
    }

    private void enableFavoriteButton() {
        favoriteButton.setEnabled(true);
    }

    /**
     * Any exception from the button, such as favoriteButton still being null, is logged and shown
     * to the user as a toast rather than thrown.
     */
    private void setFavoriteButtonFavorited(final boolean favorited) {
        try {
            favoriteButton.setFavorited(favorited);
        } catch (Exception ex) {
            TomoExceptionLogger.INSTANCE.logException(ex);
            Toast.makeText(getActivity().getApplicationContext(), "Oops! Couldn't complete your request.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the rows into a new list, so the adapter's list is separate from the product's list
     * (the row arrays are shared).
     */
    private List<String[]> getProductDetails(Product productSale) {
        List<String[]> productDetails = new ArrayList<>(productSale.product_details.size());
        productDetails.addAll(productSale.product_details);
        return productDetails;
    }

    /**
     * Prepends a {"Shipping", ""} row, whose empty value makes getDetailView draw it as a section
     * heading. Example: [["Ships in", "3 days"]] becomes [["Shipping", ""], ["Ships in", "3
     * days"]].
     */
    private List<String[]> getShippingDetails(Product productSale) {
        List<String[]> shippingDetails = new ArrayList<>(productSale.shipping_details.size());
        shippingDetails.add(new String[]{"Shipping", ""});
        shippingDetails.addAll(productSale.shipping_details);
        return shippingDetails;
    }

    /**
     * Each full adapter gets its own new instance.
     */
    private RecentlyViewedProducts getRecentlyViewed() {
        return new RecentlyViewedProducts();
    }

    /**
     * Sets the upper-cased name and the price pair. When the service's flavor check passes, it
     * also sets up the reward slug, visible only while the reward setting is active. The
     * placeholder in its label is replaced by the stored amount times 100, truncated: 0.125 gives
     * "12".
     */
    private void setupProductDescription(View productLayoutView, Product productSale) {
        TextView nameTextView = (TextView) productLayoutView.findViewById(R.id.product_name_text_view);
        nameTextView.setText(productSale.name.toUpperCase());
        setPrice(productLayoutView, productSale.price, productSale.retail_price);

        if (TomoService.isSamsung()) {
            RelativeLayout samsungContainer = ((RelativeLayout) productLayoutView.findViewById(R.id.samsung_loyalty_product_slug));
            samsungContainer.setOnClickListener(this);
            samsungContainer.setVisibility(Settings.getBoolean(Settings.SAMSUNG_REWARD_ACTIVE, getContext()) ? View.VISIBLE : View.GONE);
            TextView rewardCreditText = (TextView) productLayoutView.findViewById(R.id.product_samsung_credit_slug_label);
            String slugText = rewardCreditText.getText().toString().replace("{samsungRewardAmount}", Integer.toString((int) (Settings.getDouble(Settings.SAMSUNG_REWARD_AMOUNT, getContext()) * 100)));
            rewardCreditText.setText(slugText);
        }
    }

    /**
     * Shows the price and a struck-through retail price. The retail price is hidden, keeping its
     * space, when it is missing or not above the price. Example: price "19.99" with retail "29.99"
     * shows "$19.99" and a struck "$29.99"; retail "19.99" hides it.
     */
    private void setPrice(View productLayoutView, String price, String retailPrice) {
        TextView priceTextView = (TextView) productLayoutView.findViewById(R.id.product_price_text_view);
        priceTextView.setText(formattedStringForPrice(price));

        TextView priceOrRewardTextView = (TextView) productLayoutView.findViewById(R.id.product_price_or_reward_text_view);
        if (retailPrice != null) {
            priceOrRewardTextView.setText(formattedStringForPrice(retailPrice));
        }
        Spannable spanRange = (Spannable) priceOrRewardTextView.getText();
        int len = priceOrRewardTextView.getText().length();
        spanRange.setSpan(new StrikethroughSpan(), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (retailPrice == null || Double.parseDouble(price) >= Double.parseDouble(retailPrice)) {
            priceOrRewardTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both price strings must parse as numbers. Locale.US keeps the decimal point a "." on any
     * device, so "12.5" becomes "$12.50".
     */
    private String formattedStringForPrice(String price) {
        float theFloat = Float.parseFloat(price);
        return "$" + String.format(Locale.US, "%.2f", theFloat);
    }

    /**
     * Showroom variations reuse the price-or-reward view for a reward line: store_rewards 3.5
     * gives "Free shipping $3.50 reward dollars".
     */
    private void setupShowroomVariationText(View fullProductLayoutView, Variation defaultVariation) {
        TextView priceOrRewardTextView = (TextView) fullProductLayoutView.findViewById(R.id.product_price_or_reward_text_view);
        priceOrRewardTextView.setText("Free shipping $" + String.format(Locale.US, "%.2f", defaultVariation.store_rewards) + " reward dollars");
    }

    /**
     * The button starts hidden in instantiateItem and is shown only through here.
     */
    private void setupVariationButton(Button variationButton, Variation variation) {
        variationButton.setText(variationTitleForButton(variation));
        variationButton.setVisibility(View.VISIBLE);
    }

    /**
     * Tapping the text opens the holiday shipping web page in a browser. The layout's text is
     * replaced only when the product supplies one, and visibility follows the holiday_shipping
     * flag.
     */
    private void setupHolidayShippingText(View fullProductLayoutView, Product product) {
        TextView shippingTextView = (TextView) fullProductLayoutView.findViewById(R.id.holiday_shipping_text_view);
        shippingTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.storefront.example/holiday_shipping"));
                startActivity(browserIntent);
            }
        });

        if (product.holiday_shipping_text != null) {
            shippingTextView.setText(product.holiday_shipping_text);
        }

        shippingTextView.setVisibility(product.holiday_shipping ? View.VISIBLE : View.GONE);
    }

    /**
     * HTML in the description and the extra details becomes styled text; a null field shows as
     * empty.
     */
    private void setupDetailsAndDescription(View fullProductLayoutView, Product product) {
        TextView descTextView = (TextView) fullProductLayoutView.findViewById(R.id.product_description_text_view);
        CharSequence descriptionString;
        if (product.description != null) {
            descriptionString = Html.fromHtml(product.description);
        } else {
            descriptionString = "";
        }
        descTextView.setText(descriptionString);

        TextView detailsTextView = (TextView) fullProductLayoutView.findViewById(R.id.product_details_text_view);
        CharSequence detailsString;
        if (product.more_details != null) {
            detailsString = Html.fromHtml(product.more_details);
        } else {
            detailsString = "";
        }
        detailsTextView.setText(detailsString);
    }

    /**
     * Example: "Blue" that is sold out becomes "Blue (Sold Out)".
     */
    private String variationTitleForButton(Variation variation) {
        String soldOutSuffix = variation.sold_out ? " (Sold Out)" : "";
        return variation.name + soldOutSuffix;
    }

    /**
     * Picks the default variation in three tiers: first neither sold out nor in carts, else first
     * not sold out, else the first one. For [A sold out, B in carts, C free] it returns C; for [A
     * sold out, B in carts] it returns B. It expects at least one variation.
     */
    private Variation firstNonSoldOutReservedVariation(List<Variation> variations) {
        for (Variation variation : variations) {
            if (!variation.sold_out && !variation.product_in_carts) {
                return variation;
            }
        }

        for (Variation variation : variations) {
            if (!variation.sold_out) {
                return variation;
            }
        }

        return variations.get(0);
    }

    /**
     * Does nothing until a variation is recorded for the current product, for example while its
     * page is still loading. The protection plan id comes from the product's manager and is passed
     * to the cart along with the variation id.
     */
    public void addToCart(View view) {
        ViewPager productViewPager = (ViewPager) getView().findViewById(R.id.product_viewpager);
        Variation theSelectedVariation = selectedVariations.get(getCurrentProductOfPager().id);
        if (theSelectedVariation == null) {
            return;
        }

        ExtendCartComposeManagement theManager = extendCartComposeManagementHash.get(getCurrentProductOfPager().id);
        String extendPlanId = theManager.getSelectedPlanId();

        showCartPassingVariationIdInBundle(theSelectedVariation.id, extendPlanId);
        trackProduct(theSelectedVariation);
    }

   /**
    * The cart goes into content_frame of the child manager under the activity's cart tag, which is
    * how handleBackPress finds it. commitAllowingStateLoss lets the commit go through even after
    * state has been saved, at the cost of the transaction not being restored.
    */
   private void showCartPassingVariationIdInBundle(int variationId, String extendPlanId) {

        Bundle extras = new Bundle();
        extras.putInt(OrderFragment.VARIATION_ID_KEY, variationId);
        extras.putString(OrderFragment.EXTEND_PLAN_KEY, extendPlanId);

        Fragment frag = new OrderFragment();
        frag.setArguments(extras);

        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.content_frame, frag, ((BaseActionBarActivity) getActivity()).getCartTag())
                .commitAllowingStateLoss();
    }

    private void trackViewedProduct() {
        if (getCurrentProductOfPager() == null) {
            return;
        }
    }

    /**
     * Reports an add-to-cart with the variation's price and id and a quantity of 1; a price string
     * that does not parse is logged, not thrown.
     */
    private void trackProduct(Variation theSelectedVariation) {
        try {
            if (getCurrentProductOfPager() != null) {
                NanigansEventManager.getInstance().trackAddToCart(Float.valueOf(theSelectedVariation.price), String.valueOf(theSelectedVariation.id), Double.valueOf(1));
            }

        } catch (Exception ex) {
            TomoExceptionLogger.INSTANCE.logException(ex);
        }
    }

    /**
     * One page per product. Its constructor seeds the per-product extend maps, instantiateItem
     * builds and fetches each page, and destroyItem clears the page's selected variation.
     */
    class ProductPagerAdapter extends PagerAdapter {
        final public List<Product> productList;

        /**
         * Each product id gets a fresh component, ComposeView and manager, replacing entries from
         * an earlier adapter; with duplicate ids the later product wins.
         */
        public ProductPagerAdapter(List<Product> productList) {
            this.productList = productList;

            for (Product singleProduct : productList) {
                extendCartComposeComponentHash.put(singleProduct.id, new ExtendCartComposeComponent());
                extendCartComposeHash.put(singleProduct.id, new ComposeView(getContext()));
                extendCartComposeManagementHash.put(singleProduct.id, new ExtendCartComposeManagement());
            }
        }

        /**
         * Positions past the end return null, which getCurrentProductOfPager passes on to its
         * callers.
         */
        public Product getProduct(int position) {
            if (productList == null || productList.size() <= position) {
                return null;
            } else {
                return productList.get(position);
            }
        }

        @Override
        public int getCount() {
            return productList.size();
        }

        /**
         * Dropping the selection means a page rebuilt later starts again from its default
         * variation.
         */
        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            selectedVariations.remove(productList.get(position).id);
            container.removeView((View) object);
        }

        /**
         * Builds a page: a list whose header shows the product, a placeholder adapter, and the
         * cart button wired to onClick. A first fetch always runs and, on success, records the
         * alert compose view and requests plan offers. If the product already has variations the
         * page is completed at once; otherwise a second fetch supplies the full product, which
         * replaces the list entry before the page is completed.
         */
        @Override
        public Object instantiateItem(final View container, final int position) {
            // Kept so the smooth-scroll steps can search the pager's pages for a product list
            // view.
            pubContainerView = container;

            View productPageLayoutView = getLayoutInflater().inflate(R.layout.product_page, (ViewGroup) container, false);
            // The position tag lets the result handlers find the current page with
            // findViewWithTag(getCurrentItem()); the int boxes to an equal Integer.
            productPageLayoutView.setTag(position);
            theViewHash.put(productList.get(position).id, productPageLayoutView);
            final View[] viewForExtend = {productPageLayoutView};

            productPageLayoutView.findViewById(R.id.product_cart_button).setOnClickListener(ProductFragment.this);

            final Product product = productList.get(position);
            final Product[] productForExtend = {product};
            // This fetch runs even when variations are already present, and its success, not the
            // page setup, is what triggers the plan offer request.
            TomoService.getInstance().fetchProduct(new Responder<Product>(getActivity()) {
                @Override
                public void success(Product product) {
                    theProduct = product;
                    ComposeView composeForActualView = viewForExtend[0].findViewById(R.id.compose_extend_cart_view);
                    ComposeView composeForAlertActualView = viewForExtend[0].findViewById(R.id.compose_extend_cart_alert_view);
                    Product singleProductSale = productList.get(position);

                    ComposeView composeForExtendView = extendCartComposeHash.get(productForExtend[0].id);

                    if (composeForAlertActualView != null) {
                        // The latest page to load supplies the shared alert view that
                        // setupExtendPlans and the modal prompt use.
                        extendAlertCartCompose = composeForAlertActualView;
                    }

                    getExtendPlans(theProduct);
                }

                @Override
                public void failure(String error) {
                    if (getContext() != null) { // otherwise the app has quit: show this modal
                        Toast.makeText(getContext(), "Couldn't get products: " + error, Toast.LENGTH_SHORT).show();
                    }
                }
            }, product, true);

            final Button addToCartButton = (Button) productPageLayoutView.findViewById(R.id.product_cart_button);

            final ListView productListView = (ListView) productPageLayoutView.findViewById(R.id.product_list_view);
            View footerView = getLayoutInflater().inflate(R.layout.product_list_footer_view, null);

            View productListHeaderView = getLayoutInflater().inflate(R.layout.product_listview_header, null);
            final Button variationButton = (Button) productListHeaderView.findViewById(R.id.product_variation_button);
            variationButton.setOnClickListener(ProductFragment.this);
            // Hidden until setupFullProductPage decides based on the variation count.
            variationButton.setVisibility(View.GONE);
            setupProductDescription(productListHeaderView, product);

            productListView.addHeaderView(productListHeaderView);
            productListView.addFooterView(footerView);
            // The placeholder adapter has two rows, 0+0+1+1: position 0 is the FAQ section, hidden
            // because there are no shipping rows, and position 1 is recents. setupFullProductPage
            // replaces it.
            ProductAdapter productListAdapter = new ProductAdapter(new ArrayList<String[]>(), new ArrayList<String[]>(), new ArrayList<ProductQuestion>(), new RecentlyViewedProducts());
            productListView.setAdapter(productListAdapter);

            pubListView = productListView;
            pubProductAdapter = productListAdapter;

            productAdapterHash.put(product, productListAdapter);

            FrameLayout photosFrameLayoutView = (FrameLayout) productPageLayoutView.findViewById(R.id.product_photos_frame_layout);
            // The photos frame takes half the screen height, matching the card slider.
            photosFrameLayoutView.getLayoutParams().height = Math.round(screenHeight / 2.0f);

            // Products that arrive with variations are treated as complete; the others wait for
            // the fetched full product, which swapForFullProduct puts into the list so later
            // lookups return it.
            if (product.variations != null && product.variations.size() > 0) {
                setupFullProductPage(productListHeaderView, productListView, product, position);
                setupAddToCartButton(addToCartButton, product);
                setupCardSliderPage(productListHeaderView, product);
            } else {
                TomoService.getInstance().fetchProduct(new Responder<Product>(getActivity()) {
                    @Override
                    public void success(Product product) {
                        theProduct = product;
                        Log.e("product", String.valueOf(product.variations.size()));
                        swapForFullProduct(product);
                        setupAddToCartButton(addToCartButton, product);
                        setupFullProductPage(productListHeaderView, productListView, product, position);
                        setupCardSliderPage(productListHeaderView, product);
                    }

                    @Override
                    public void failure(String error) {
                        if (getContext() != null) { // otherwise the app has quit: show this modal
                            Toast.makeText(getContext(), "Couldn't get products: " + error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, product, true);
            }

            ((ViewGroup) container).addView(productPageLayoutView);
            return productPageLayoutView;
        }

        /**
         * Checked in order: sold out, then reserved, then sale ended, so a product both sold out
         * and in carts shows "SOLD OUT". Otherwise the button keeps the layout's text and enabled
         * state.
         */
        private void setupAddToCartButton(Button addToCartButton, Product product) {
            if (product.sold_out) {
                addToCartButton.setText("SOLD OUT");
                addToCartButton.setEnabled(false);
            } else if (product.product_in_carts) {
                addToCartButton.setText("RESERVED");
                addToCartButton.setEnabled(false);
            } else if (product.sale_inactive) {
                addToCartButton.setText("SALE ENDED");
                addToCartButton.setEnabled(false);
            }
        }

        /**
         * Photos and videos share one slider whose photo taps call back selectedPhotoFrom on this
         * fragment; requestLayout asks the indicator for a new layout pass after the adapter is
         * set.
         */
        private void setupCardSliderPage(View productListHeaderView, Product product) {
            final CardSliderViewPager cardSliderViewPager = (CardSliderViewPager) productListHeaderView.findViewById(R.id.product_photos_view_pager);
            PhotosAdapter cardSliderViewPagerAdapter = new PhotosAdapter(product.photos_full, product.videos, ProductFragment.this);
            cardSliderViewPager.getLayoutParams().height = Math.round(screenHeight / 2.0f);
            cardSliderViewPager.setAdapter(cardSliderViewPagerAdapter);
            CardSliderIndicator indicator = productListHeaderView.findViewById(R.id.product_image_indicator);

            indicator.requestLayout();
        }

        /**
         * Completes a page once variations are known: default variation, showroom text, variation
         * button, favorite-flag override, description, holiday text, the full list adapter and the
         * favorite button state.
         */
        private void setupFullProductPage(View productListHeaderView, ListView productListView, Product product, int position) {
            pubListView = productListView;

            Variation defaultVariation = firstNonSoldOutReservedVariation(product.variations);
            selectedVariations.put(product.id, defaultVariation);
            if (defaultVariation.showroom) {
                setupShowroomVariationText(productListHeaderView, defaultVariation);
            }

            final Button variationButton = (Button) productListHeaderView.findViewById(R.id.product_variation_button);


            // A single variation needs no picker, so the button stays hidden.
            if (product.variations.size() > 1) {
                setupVariationButton(variationButton, defaultVariation);
            } else {
                variationButton.setVisibility(View.GONE);
            }

            Bundle theBundle = null;
            if (getArguments() != null) {
                theBundle = getArguments();
            } else {
                theBundle = new Bundle();
            }
            // With favorite_flag set, the variation whose product_variation_id matches the
            // favorited one becomes the selection. Example: favorited 80 among 50 and 80 selects
            // the second and labels the button with its title, even if the button is hidden.
            if (theBundle.getBoolean("favorite_flag", false)) {
                for (Variation favorite : product.variations) {
                    if (favorite.product_variation_id == product.favorited_variation_id) {
                        ViewPager productViewPager = (ViewPager) getView().findViewById(R.id.product_viewpager);
                        selectedVariations.put(product.id, favorite);
                        String variationString = variationTitleForButton(favorite);
                        if (productListHeaderView != null) {
                            Button favoriteVariationButton = (Button) productListHeaderView.findViewById(R.id.product_variation_button);
                            favoriteVariationButton.setText(variationString);
                        }
                    }
                }
            }

            setupDetailsAndDescription(productListHeaderView, product);
            setupHolidayShippingText(productListHeaderView, product);

            // The full adapter, with real details, shipping, questions and recents, replaces the
            // placeholder only while the fragment has a context.
            if (getContext() != null) {
                ProductAdapter productListAdapter = new ProductAdapter(getProductDetails(product), getShippingDetails(product), product.productQuestions, getRecentlyViewed());
                productListView.setAdapter(productListAdapter);
                productAdapterHash.put(product, productListAdapter);
            }

            // The button follows the pager's current product, not necessarily this page's, since
            // neighbouring pages are built too.
            Product viewedProduct = getCurrentProductOfPager();
            if (viewedProduct != null) { // the current product may not be available yet
                setFavoriteButtonFavorited(viewedProduct.isFavorited() || viewedProduct.isBrandFavorited());
            }
        }

    /**
     * indexOf relies on Product equality. A product not in the list is logged and left out, so the
     * page keeps showing it but lookups through the pager return the old entry.
     */
    private void swapForFullProduct(Product product) {
        int i = productList.indexOf(product);
        if (i >= productList.size() || i < 0) {
            TomoExceptionLogger.INSTANCE.log(Log.ERROR, TomoService.APP_FLAVOR, "Failed to swap full product.");
            return;
        }

            productList.set(i, product);
        }

        /**
         * instantiateItem returns the page view itself as the key, so identity comparison matches.
         */
        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }
    }

    /**
     * Row layout with d detail rows and s shipping rows: details at 0..d-1, the FAQ section at d,
     * shipping at d+1..d+s, recents at d+s+1. Example with d=2 and s=3: seven rows, where 2 is the
     * FAQ section, 3..5 map to shipping indices 0..2, and 6 is recents.
     */
    class ProductAdapter extends BaseAdapter {

        /**
         * View type constants 0, 1 and 2. getViewTypeCount is not overridden, so the list may
         * recycle a row of another type; each builder checks the recycled view's id and inflates a
         * new one on mismatch.
         */
        private final static int DETAIL_VIEW_TYPE = 0;
        private final static int FAQ_VIEW_TYPE = DETAIL_VIEW_TYPE + 1;
        private final static int RECENTS_VIEW_TYPE = FAQ_VIEW_TYPE + 1;
        public List<String[]> productDetails;
        public List<String[]> shippingDetails;
        public List<ProductQuestion> faqs;
        public RecentlyViewedProducts recentlyViewed;
        /**
         * Opens the FAQ list on the next FAQ bind, then clears itself. It is set when the adapter
         * starts with questions or after a submission.
         */
        private boolean expandListFlag = false;

        public ProductAdapter(List<String[]> productDetails, List<String[]> shippingDetails, List<ProductQuestion> faqs, RecentlyViewedProducts recentlyViewed) {
            this.productDetails = productDetails;
            this.shippingDetails = shippingDetails;
            this.faqs = faqs;
            // A null question list becomes empty, so the size checks here and in getFAQView hold.
            if (faqs == null) {
                this.faqs = new ArrayList<>();
            }
            // Starts expanded when there are questions to show.
            if (this.faqs.size() > 0) {
                expandListFlag = true;
            }
            this.recentlyViewed = recentlyViewed;
        }

        @Override
        public int getCount() {
            // This counts one fixed FAQ section and the recents section in addition to every
            // detail and shipping row.
            return productDetails.size() + shippingDetails.size() + getFAQSectionCount() + 1;
        }

        /**
         * The FAQ row maps to null. A shipping position subtracts d+1, so with d=2, position 3
         * reads shipping index 0.
         */
        @Override
        public Object getItem(int position) {
            if (position < productDetails.size()) {
                return productDetails.get(position);
            } else if (position == productDetails.size()) {
                return null;
            } else if (position > productDetails.size()) {
                return shippingDetails.get(position - (productDetails.size() + 1));
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {

            if (position == productDetails.size()) {
                return FAQ_VIEW_TYPE;
            } else if (position <= productDetails.size() + shippingDetails.size()) {
                return DETAIL_VIEW_TYPE;
            } else {
                return RECENTS_VIEW_TYPE;
            }
        }

        /**
         * Every bind shows the loading indicator, and each row builder hides it again after a
         * delay: 1000 ms for detail and FAQ rows, 100 ms for recents.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startLoading();
                }
            });

            switch (getItemViewType(position)) {
                case (FAQ_VIEW_TYPE):
                    return getFAQView(convertView, parent);
                case (DETAIL_VIEW_TYPE):
                    Object item = getItem(position);
                    return getDetailView(item, convertView, parent);
                case (RECENTS_VIEW_TYPE):
                    return getRecentsView(convertView, parent);
                default:
                    return null;
            }
        }

        /**
         * A missing key or value reads as "". A row with an empty value is treated as a section
         * heading and gets extra padding, margins and the first color; value rows get a normal
         * typeface and the grey color.
         */
        private View getDetailView(Object item, View view, ViewGroup parent) {
            String[] detail = (String[]) item;
            String productDetailKey = detail.length > 0 ? detail[0] : "";
            String productDetailValue = detail.length > 1 ? detail[1] : "";
            int typeface = productDetailValue.equals("") ? Typeface.BOLD : Typeface.NORMAL;
            String color = productDetailValue.equals("") ? "#252528" : "#888888";
            int colorActual = Color.parseColor(color);

            // The id check rejects recycled FAQ or recents views, which would lack the detail
            // fields.
            if (view == null || view.getId() != R.id.product_details_row) {
                view = getLayoutInflater().inflate(R.layout.product_details_row, parent, false);
            }
            CustomFontTextView productDetailKeyView = (CustomFontTextView) view.findViewById(R.id.product_details_key);
            productDetailKeyView.setText(productDetailKey);
            if (productDetailValue.equals("")) {
                productDetailKeyView.setPadding(5, 20, 8, 20);
                LinearLayout.LayoutParams productDetailsViewLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                productDetailsViewLayoutParam.setMargins(0, 50, 0, 20);
                productDetailKeyView.setLayoutParams(productDetailsViewLayoutParam);
            } else {
                productDetailKeyView.setTypeface(null, typeface);
                getContext();
            }
            productDetailKeyView.setTextColor(colorActual);

            TextView productDetailValueView = (TextView) view.findViewById(R.id.product_details_value);
            productDetailValueView.setText(productDetailValue);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishLoading();
                }
            }, 1000);
            return view;
        }

        /**
         * Builds the FAQ section. It is visible only when there are shipping rows. The question
         * rows are rebuilt after removeAllViews so repeated binds do not duplicate them, and a
         * question without an answer shows the placeholder string. The count reads like "(3)". The
         * ask button opens the submit screen.
         */
        private View getFAQView(View view, ViewGroup parent) {
            if (view == null || view.getId() != R.id.product_faq_section) {
                view = getLayoutInflater().inflate(R.layout.product_faq_section, parent, false);
            }

            if (shouldShowProductFAQs() == true) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }

            view.findViewById(R.id.ask_question_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToSubmitFAQFragment();
                }
            });

            final CustomFontTextView faqCountTextView = (CustomFontTextView) view.findViewById(R.id.faq_count_label);
            final Button expandQuestionsButton = (Button) view.findViewById(R.id.expand_questions_button);
            final ImageView expandQuestionsCarret = (ImageView) view.findViewById(R.id.expand_questions_carret);
            final LinearLayout questionsLayout = (LinearLayout) view.findViewById(R.id.faq_linear_layout);
            questionsLayout.removeAllViews();
            if (faqs.size() > 0) {
                faqCountTextView.setVisibility(View.VISIBLE);
                expandQuestionsButton.setVisibility(View.VISIBLE);
                expandQuestionsCarret.setVisibility(View.VISIBLE);
                faqCountTextView.setText("(" + faqs.size() + ")");
            } else {
                faqCountTextView.setVisibility(View.GONE);
                expandQuestionsButton.setVisibility(View.GONE);
                expandQuestionsCarret.setVisibility(View.GONE);
            }
            for (int i = 0; i < faqs.size(); i++) {
                ProductQuestion faq = faqs.get(i);
                View questionRow = getLayoutInflater().inflate(R.layout.product_question_row, null, false);
                CustomFontTextView questionTextView = (CustomFontTextView) questionRow.findViewById(R.id.question_text_view);
                CustomFontTextView answerTextView = (CustomFontTextView) questionRow.findViewById(R.id.answer_text_view);
                questionTextView.setText(faq.getPrompt());
                answerTextView.setText(faq.getAnswer() != null ? faq.getAnswer() : getString(R.string.placeholder_faq_answer));
                questionsLayout.addView(questionRow);
            }

            expandQuestionsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggle: a hidden list opens with the up arrow, and an open one closes with
                    // the down arrow.
                    int visibility = questionsLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
                    int theImage = R.drawable.arrow_down;
                    if (visibility == View.GONE) {
                        theImage = R.drawable.arrow_down;
                    } else {
                        theImage = R.drawable.arrow_up;
                    }
                    questionsLayout.setVisibility(visibility);
                    expandQuestionsCarret.setBackground(getResources().getDrawable(theImage));

                }
            });

            // Forces the list open once, for example right after a submitted question, and then
            // clears the flag so later binds keep the user's choice.
            if (expandListFlag == true) {
                questionsLayout.setVisibility(View.VISIBLE);
                expandQuestionsCarret.setBackground(getResources().getDrawable(R.drawable.arrow_up));
                expandListFlag = false;
            }
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishLoading();
                }
            }, 1000);
            return view;
        }

        /**
         * Binds the recents row and stores its views in the fragment fields that
         * showRecentlyViewedItems animates. The pull handle starts hidden, and tapping it opens
         * the list. The see-more button pushes the recently viewed screen.
         */
        private View getRecentsView(View view, ViewGroup parent) {
            if (view == null || view.getId() != R.id.product_recents_section) {
                view = getLayoutInflater().inflate(R.layout.product_recents_section, parent, false);

            }

            recentlyViewedListHead = view.findViewById(R.id.recently_viewed_list_head);
            recentlyViewedList = view.findViewById(R.id.recently_viewed_list);
            pullToOpenRecentViewed = view.findViewById(R.id.pull_up_to_open);
            pullToOpenRecentViewed.setTag("PULL_TO_OPEN_RECENTLY_VIEWED");
            if (pullToOpenRecentViewed != null) {
                pullToOpenRecentViewed.setVisibility(View.GONE);
                pullToOpenRecentViewed.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isOpenedRecentlyViewedView = true;
                        showRecentlyViewedItems(isOpenedRecentlyViewedView);
                    }
                });
            }

            view.setVisibility(View.VISIBLE);
            CustomFontButton seeMoreButton = (CustomFontButton) view.findViewById(R.id.goToRecentlyViewedButton);
            seeMoreButton.setCustomFont(getContext(), "fonts/Montserrat-SemiBold.ttf");
            seeMoreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToButtonClicked();
                }
            });
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishLoading();
                }
            }, 100);
            return view;
        }

        /**
         * The full adapter always has at least the "Shipping" heading row, so the section shows
         * there; the placeholder adapter has none, so its FAQ section stays hidden.
         */
        private boolean shouldShowProductFAQs() {
            return shippingDetails.size() > 0;
        }

        /**
         * Exactly one FAQ section row is counted, whether or not it is visible.
         */
        private int getFAQSectionCount() {
            return 1;
        }

        /**
         * Called after a question is submitted so the next bind opens the list.
         */
        public void addedSubmitFAQ() {
            expandListFlag = true;
        }

        /**
         * Sends the pager's current product; the submitted text comes back to
         * handleFAQSubmittedResult.
         */
        private void goToSubmitFAQFragment() {
            Intent submitFAQIntent = new Intent(getContext(), SubmitFAQActivity.class);
            submitFAQIntent.putExtra(SubmitFAQActivity.PRODUCT_SALE_KEY, (Parcelable) getCurrentProductOfPager());
            startActivityForResult(submitFAQIntent, SUBMIT_FAQ_REQUEST_CODE);
        }
    }

    /**
     * The picker receives the current product's variations, and its pick returns to
     * handleVariationSelectedResult.
     */
    public void selectVariation(View view) {
        Product viewedProduct = getCurrentProductOfPager();
        if (viewedProduct != null) {
            Intent pickVariationIntent = new Intent(getContext(), ProductVariationActivity.class);
            pickVariationIntent.putParcelableArrayListExtra("variations", (ArrayList<? extends Parcelable>) viewedProduct.variations);
            startActivityForResult(pickVariationIntent, SELECT_VARIATION_REQUEST_CODE);
        }
    }

    /**
     * Returns null when the view is gone, the pager is missing, no adapter is set yet, or the
     * current index is past the list.
     */
    private Product getCurrentProductOfPager() {
        if (getView() == null || getView().findViewById(R.id.product_viewpager) == null) {
            return null;
        }

        ViewPager productViewPager = (ViewPager) getView().findViewById(R.id.product_viewpager);if (((ProductPagerAdapter) productViewPager.getAdapter()) != null) {
            return ((ProductPagerAdapter) productViewPager.getAdapter()).getProduct(productViewPager.getCurrentItem());
        } else {
            return null;
        }
    }

    /**
     * Shows the favorites tooltip only while the stored onboarded flag is false.
     */
    private void checkFavoritesOnboarding() {
        if (!SharedPreferencesUtils.getFavoritesOnboardedFlag(getActivity())) {
            showMenuFavoritesOnboarding();
        }
    }

    /**
     * The flag is stored before anything is shown, so the tooltip appears once. The tooltip is
     * anchored under the favorite button, and an overlay over content_frame consumes touches
     * except inside the favorite button's rectangle.
     */
    private void showMenuFavoritesOnboarding() {
        SharedPreferencesUtils.setFavoritesOnboardedFlag(true, getActivity());
        mFavoritesOnboardingTooltip = new SimpleTooltip.Builder(getActivity())
                .anchorView(favoriteButton)
                .gravity(Gravity.BOTTOM)
                .contentView(R.layout.favorite_onboarding_product)
                .arrowColor(getResources().getColor(R.color.tooltip_background))
                .padding(12f)
                .animated(false)
                .transparentOverlay(false)
                .dismissOnOutsideTouch(false)
                .dismissOnInsideTouch(false)
                .modal(false)
                .build();

        mFavoritesOverlayView = new View(getActivity());
        mFavoritesOverlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (mFavoritesOverlayView.getParent() == null) {
            ((ViewGroup) getView().findViewById(R.id.content_frame)).addView(mFavoritesOverlayView);
        }

        // Converts the button rectangle into content_frame coordinates, which the overlay's touch
        // events use. Example: button at (900, 260) in the window and frame top at 200 gives (900,
        // 60).
        RectF favoritesButtonRect = SimpleTooltipUtils.calculeRectInWindow(favoriteButton);
        RectF contentFrameRect = SimpleTooltipUtils.calculeRectInWindow(getView().findViewById(R.id.content_frame));
        favoritesButtonRect.offset(-contentFrameRect.left, -contentFrameRect.top);
        mFavoritesOverlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A touch inside the button dismisses the onboarding and is not consumed; every
                // other touch is consumed by the overlay.
                if (favoritesButtonRect.contains(((int) motionEvent.getX()), ((int) motionEvent.getY()))) {
                    dismissFavoritesOnboarding();
                    return false;
                } else {
                    return true;
                }
            }
        });

        View contentLayout = mFavoritesOnboardingTooltip.findViewById(R.id.onboarding_content_view);
        // Drops the content's bottom padding and keeps the other sides.
        contentLayout.setPadding(contentLayout.getPaddingLeft(), contentLayout.getPaddingTop(), contentLayout.getPaddingRight(), 0);
        TextView onboardingTextView = (TextView) mFavoritesOnboardingTooltip.findViewById(R.id.favorite_onboarding_product_text_view);
        SpannableString text = new SpannableString(onboardingTextView.getText());
        // The text must contain "Favorites": a missing word gives index -1, and setSpan rejects a
        // negative start.
        int startIndex = text.toString().indexOf("Favorites");
        text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tomo_blue)), startIndex, startIndex + 9 /* "Favorites".length */, 0);
        onboardingTextView.setText(text);

        mFavoritesOnboardingTooltip.show();

        ((CustomFontButton)mFavoritesOnboardingTooltip.findViewById(R.id.got_it_button)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissFavoritesOnboarding();
            }
        });
    }

    /**
     * Each part is cleared only when present, so repeated calls do nothing more.
     */
    private void dismissFavoritesOnboarding() {
        if (mFavoritesOnboardingTooltip != null) {
            mFavoritesOnboardingTooltip.dismiss();
            mFavoritesOnboardingTooltip = null;
        }

        if (mFavoritesOverlayView != null && mFavoritesOverlayView.getParent() != null) {
            ((ViewGroup) mFavoritesOverlayView.getParent()).removeView(mFavoritesOverlayView);
            mFavoritesOverlayView = null;
        }
    }

    /**
     * The viewer's index counts photos only, while the slider places videos first. Example: with 2
     * videos, photo index 3 becomes slider item 5. Failures such as a missing view are logged.
     */
    private void handleScrollToSelectedPhoto(Intent intent) {
        try {
            ViewPager productViewPager = (ViewPager) getView().findViewById(R.id.product_viewpager);
            View pagerItem = productViewPager.findViewWithTag(productViewPager.getCurrentItem());

            if (pagerItem != null) {
                int index = intent.getIntExtra("selectedIndex", 0);

                Product viewedSale = getCurrentProductOfPager();
                CardSliderViewPager cardSliderViewPager = (CardSliderViewPager) pagerItem.findViewById(R.id.product_photos_view_pager);

                int selectedIndex = 0;
                if (((PhotosAdapter) cardSliderViewPager.getAdapter()).getVideos().size() > 0) {
                    selectedIndex = index + viewedSale.videos.size();
                } else {
                    selectedIndex = index;
                }

                cardSliderViewPager.setCurrentItem(selectedIndex, false);

            }
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }
    }

    /**
     * A null intent is ignored for every request code. Variation and FAQ results are used whatever
     * the result code; a photo index only on RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (intent == null) {
            return;
        }

        switch (requestCode) {
            case SELECT_VARIATION_REQUEST_CODE:
                handleVariationSelectedResult(intent);
                break;
            case SUBMIT_FAQ_REQUEST_CODE:
                handleFAQSubmittedResult(intent);
                break;
            case SELECTED_PHOTO_INDEX_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    handleScrollToSelectedPhoto(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the picked variation for the current product, then relabels the button and reprices
     * the current page found by its position tag. If that page is not found, a toast names the
     * choice instead.
     */
    private void handleVariationSelectedResult(Intent intent) {
        Variation selectedVariation = intent.getParcelableExtra(ProductVariationActivity.PICKED_VARIATION);
        ViewPager productViewPager = (ViewPager) getView().findViewById(R.id.product_viewpager);
        selectedVariations.put(getCurrentProductOfPager().id, selectedVariation);

        String variationString = variationTitleForButton(selectedVariation);

        View pagerItem = productViewPager.findViewWithTag(productViewPager.getCurrentItem());

        if (pagerItem != null) {
            Button variationButton = (Button) pagerItem.findViewById(R.id.product_variation_button);
            variationButton.setText(variationString);
            setPrice(pagerItem, selectedVariation.price, selectedVariation.retail_price);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "You selected " + variationString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The new question is added locally with id 0 and the placeholder answer. The full adapter was
     * given this product's question list itself, so adding to viewedProduct.productQuestions
     * reaches the adapter, and notifyDataSetChanged rebinds the FAQ row expanded.
     */
    private void handleFAQSubmittedResult(Intent intent) {
        String question = intent.getStringExtra(SubmitFAQActivity.SUBMIT_FAQ_RESULT_KEY);
        Product viewedProduct = getCurrentProductOfPager();
        ProductAdapter productListAdapterActual = productAdapterHash.get(viewedProduct);

        if (question != null) {
            ProductQuestion newProductQuestion = new ProductQuestion(0, question, getString(R.string.placeholder_faq_answer));
            productListAdapterActual.addedSubmitFAQ();
            viewedProduct.productQuestions.add(newProductQuestion);
            productListAdapterActual.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Pairs with the connect in onActivityCreated.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Lets the host receive favorite changes without this fragment holding it strongly.
     */
    public void setWeakReference(FavoriteItemsListener favoriteItemsListener) {
        favoriteItemsListenerWeakReference = new WeakReference<>(favoriteItemsListener);
    }

    /**
     * Shows the support action bar and sets a light grey status bar. The system-bar-background
     * flag is required for setStatusBarColor to take effect, and a host that is not an
     * AppCompatActivity is logged, not thrown.
     */
    private void forceShowActionBar() {
        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.LTGRAY);
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }
    }
}
