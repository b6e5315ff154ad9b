/*
 * Hosts the app's main screen: a navigation drawer beside a content frame into which the sales,
 * account, recently viewed and store fragments are swapped. onCreate paints the drawer from the
 * fixed dOptions array. It then picks the sales fragment or a signup wall from the stored email,
 * an intent flag and a cached or fetched A/B bucket. Later it appends fetched stores to dOptions
 * and repaints. A drawer item's handleSelected either swaps a fragment or starts LoginActivity for
 * a result, which onActivityResult turns into the requested fragment. currentFragmentClass and
 * currentFragment, set by swapFragment, steer onBackPressed, while the onboarding tooltip and its
 * overlay are shared fields that dismissOnboarding clears.
 */
package com.obtetix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nanigans.android.sdk.NanigansEventManager;
import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.obtetix.account.AccountFragment;
import com.obtetix.login.LoginActivity;
import com.obtetix.model.AbTest;
import com.obtetix.model.AccountDetails;
import com.obtetix.model.Favorites;
import com.obtetix.model.Order;
import com.obtetix.model.Store;
import com.obtetix.model.Stores;
import com.obtetix.util.ABTest;
import com.obtetix.util.CustomFontButton;
import com.obtetix.util.Responder;
import com.obtetix.util.SharedPreferencesUtils;
import com.obtetix.util.TomoExceptionLogger;
import com.obtetix.util.TomoSamsung;
import com.obtetix.util.TomoService;
import com.obtetix.util.riskified.RiskifiedUtils;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class MainActivity extends BaseActionBarActivity implements FiltersFragment.OnFilterAppliedListener,
        SalesFragment.setFragmentListener {
    private static final String HOME           = "HOME";
    private static final String ACCOUNT        = "ACCOUNT";
    private static final String BROWSE         = "BROWSE";
    private static final String STORES         = "STORES";
    private static final String FAVORITES      = "FAVORITES";
    private static final String RECENTLY_VIEWED = "RECENTLY VIEWED";
    private static final String SHOWROOM       = "SHOWROOM";
    private static final String BLACK          = "ALL BLACK EVERYTHING";

    /**
     * Boolean intent extra. When it is true, onCreate takes the bypass branch even with no stored
     * email, so the signup wall is not shown.
     */
    public static final String OPEN_EXTRA_KEY = "OPEN_EXTRA_KEY";
    /**
     * String extra that showSalesFragment copies into the sales fragment's arguments under
     * SalesFragment's own key.
     */
    public static final String SALES_URL_EXTRA_KEY = "SALES_URL_EXTRA_KEY";

    /**
     * Describes the fragment shown last. It starts with the sales name because showSalesFragment
     * adds that fragment without going through swapFragment. onBackPressed finishes the activity
     * whenever this string contains SalesFragment, and setSalesFragment resets it to this value.
     */
    public String currentFragmentClass = "com.obtetix.SalesFragment";
    public Store store;
    /**
     * Set by swapFragment. onBackPressed checks it to close an open StoreFragment filter panel
     * before popping the back stack.
     */
    public Fragment currentFragment;
    /**
     * The store fragment most recently built by launchStore. getWithAppliedFilters forwards filter
     * changes to this instance.
     */
    private StoreFragment storeFragment;
    private PartnerInfo mPInfo;
    /**
     * Rebuilt on every paintDrawer call. onPostCreate, onConfigurationChanged and the home menu
     * item all use whichever instance was built last.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * The onboarding tooltip and its full-screen overlay are set together by the show...Onboarding
     * methods and cleared together by dismissOnboarding.
     */
    private View onboardingOverlayView;
    private SimpleTooltip onboardingTooltip;

    private String[] options = new String[] {
            HOME,
            ACCOUNT,
            BROWSE,
            FAVORITES,
            RECENTLY_VIEWED,
            BLACK
    };

    /**
     * Drawer entries in display order. paintDrawer removes index 1 when no email is stored, so the
     * account option must stay second. The store fetch in onCreate replaces this array with a
     * longer copy that has one entry per fetched store appended.
     */
    private DrawerOption[] dOptions =  new DrawerOption[] {
            new DrawerOption("home", R.drawable.icon_logo, this) {
                @Override
                public void handleSelected() {
                    // Each selection pushes a fresh SalesFragment onto the back stack instead of
                    // reusing the tagged one that showSalesFragment added.
                    swapFragment(new SalesFragment());
                }
            },
            new DrawerOption("account", R.drawable.icon_profile, this) {
                @Override
                public void handleSelected() {
                    // A stored email is the login test used throughout this class. Without one,
                    // LoginActivity starts with request code 2001, and onActivityResult maps that
                    // code back to opening the account screen.
                    if (SharedPreferencesUtils.getEmail(MainActivity.this) != null) {
                        swapFragment(new AccountFragment());
                    } else {
                        Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        loginIntent.putExtra("result_expected", true);
                        loginIntent.putExtra("SKIP_ONBOARDING_EXTRA", true);
                        startActivityForResult(loginIntent, 2001);
                    }
                }
            },
            new StoreDrawerOption(new Store("browse", "https://www.shop.example/stores/browse"), R.drawable.icon_browse, this),
            new DrawerOption("favorites", R.drawable.icon_favorite_menu, this) {
                @Override
                public void handleSelected() {
                    // no action on selection
                }
            },
            new DrawerOption("recently viewed", R.drawable.icon_recently_viewed, this) {
                @Override
                public void handleSelected() {
                    // Same login gate as the account option, but with request code 2005, which
                    // onActivityResult maps to the recently viewed screen.
                    if (SharedPreferencesUtils.getEmail(MainActivity.this) != null) {
                        swapFragment(new RecentlyViewedFragment());
                    } else {
                        Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        loginIntent.putExtra("result_expected", true);
                        loginIntent.putExtra("SKIP_ONBOARDING_EXTRA", true);
                        startActivityForResult(loginIntent, 2005);
                    }
                }
            }
    };

    /**
     * Base drawer entry holding a display name, an icon resource, an optional group title drawn
     * above the row, and a flag that hides the row. Subclasses supply handleSelected, which the
     * drawer's click listener calls before closing the drawer.
     */
    abstract class DrawerOption {
        protected int icon;
        protected String title, displayName;
        protected boolean isDisplayable = true;
        protected Activity activity;

        /**
         * Used by StoreDrawerOption, which sets the fields itself and takes its name from its
         * store instead of displayName.
         */
        public DrawerOption() {

        }

        public DrawerOption(String displayName, int icon, Activity a) {
            this.displayName = displayName;
            this.icon = icon;
            this.activity = a;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public int getIcon() {
            return this.icon;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return this.title;
        }

        public void setIsDisplayable(boolean display) {
            this.isDisplayable = display;
        }

        public boolean isDisplayable(){
            return this.isDisplayable;
        }

        public abstract void handleSelected();
    }

    /**
     * Drawer entry that opens its store through launchStore. Its label comes from the store's
     * name, not from displayName.
     */
    class StoreDrawerOption extends DrawerOption {
        Store mStore;

        /**
         * An icon of -1 makes DrawerOptionsAdapter hide the image and zero the text margins;
         * fetched stores are built this way.
         */
        public StoreDrawerOption(Store store, Activity a) {
            this(store, -1, a);
        }

        public StoreDrawerOption(Store store, int icon, Activity a) {
            super();
            this.icon = icon;
            this.mStore = store;
            this.activity = a;
        }

        public String getDisplayName() {
            return this.mStore.name;
        }

        public void handleSelected() {
            launchStore(mStore);
        }
    }

    class DrawerOptionsAdapter extends ArrayAdapter<DrawerOption> {

        public DrawerOptionsAdapter(Context context, int textViewResourceId,
                                    DrawerOption[] objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Rows are recycled through convertView. The group header is therefore hidden first,
         * because the recycled view may come from a row that showed one.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.drawer_option, parent, false);
            }

            View groupTitle = (View) convertView.findViewById(R.id.drawer_group_title);
            groupTitle.setVisibility(View.GONE);

            DrawerOption option = getItem(position);

            TextView tv = (TextView) convertView.findViewById(R.id.drawer_option_textview);
            // The label is upper-cased for display, so "recently viewed" shows as "RECENTLY
            // VIEWED".
            tv.setText(option.getDisplayName().toUpperCase());

            ImageView iv = (ImageView) convertView.findViewById(R.id.drawer_option_imageview);

            // Any negative icon, such as the -1 from StoreDrawerOption's short constructor, hides
            // the image and clears the text's margins so the name sits flush.
            if (option.getIcon() >= 0) {
                iv.setImageResource(option.getIcon());
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
                mlp.setMargins(0, 0, 0, 0);
            }

            // Among the fetched stores only the first gets a title ("Stores"), so this header
            // appears once, above the store group.
            if (option.getTitle() != null) {
                TextView titleTV = (TextView) convertView.findViewById(R.id.drawer_option_title_text);
                titleTV.setText(option.getTitle());
                groupTitle.setVisibility(View.VISIBLE);
            }

            // An option that is not displayable stays in the adapter and keeps its position, but
            // its row is hidden.
            if (!option.isDisplayable()) {
                convertView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The drawer layout is looked up here only to find the underlay view. paintDrawer and
        // closeDrawer look it up again themselves.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Samsung: show the underlay view if present
        if (TomoService.isSamsung()) {
            // The underlay is shown only when TomoService.isSamsung() is true. A layout without
            // this view is tolerated by the null check.
            View mUnderlayView = (View) drawerLayout.findViewById(R.id.underlay_for_samsung);
            if (mUnderlayView != null ) mUnderlayView.setVisibility(View.VISIBLE);
        }

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception e) {
            // accounting for the errors about ActionBar not existing
        }
        // First paint, using the fixed options. It runs again when the stores arrive and after
        // every login result.
        paintDrawer();

        boolean flag = getIntent().getBooleanExtra(OPEN_EXTRA_KEY, false);
        String mEmail = SharedPreferencesUtils.getEmail(getApplicationContext());

        // There are three start paths. A stored email or the OPEN flag skips the wall. Otherwise a
        // cached A/B choice picks sales or the wall, and with nothing cached the bucket is
        // fetched. With the flag but no email, this branch adds no sales fragment.
        if (mEmail != null || flag) {
            NanigansEventManager.getInstance().setUserId(mEmail);
            if (mEmail != null) {
                showSalesFragment();
                //check for onboarding views
                if (!checkFavoritesOnboarding()) {
                    checkRecentlyViewedOnboarding();
                }

            }
            // track app launches from deep links
            trackNanigans();
        } else {
            // This Boolean has three states: null means no bucket has been cached yet.
            Boolean defaultSkipSignupWallFlag = SharedPreferencesUtils.getSkipSignupWallFlag(this);

            if (defaultSkipSignupWallFlag == null) {
                fetchSignupWallTestBucket();
            } else {
                if (defaultSkipSignupWallFlag) {
                    showSalesFragment();
                } else {
                    showSignupWall();
                }
            }
        }

        //fetch store options and paint the drawer
        Stores stores = new Stores();
        // Runs after the first paint. On success it rebuilds dOptions from the current array plus
        // one StoreDrawerOption per store, titling only the first one, then repaints. For example,
        // five fixed options plus three stores give eight entries, with "Stores" above the sixth
        // entry of dOptions.
        TomoService.getInstance().fetchStores(new Responder<Stores>(this) {
            @Override
            public void success(Stores stores) {
                List<DrawerOption> optionsList = new ArrayList<DrawerOption>(Arrays.asList(dOptions));
                boolean firstRun = true;

                for (Store s : stores.stores) {
                    StoreDrawerOption store = new StoreDrawerOption(s, getActivity());

                    if (firstRun) {
                        store.setTitle("Stores");
                        firstRun = false;
                    }

                    optionsList.add(store);
                }

                dOptions = optionsList.toArray(new DrawerOption[optionsList.size()]);
                paintDrawer();
            }
        }, stores);

        RiskifiedUtils.configureRiskified(getApplication());

        // Enables the payment integration through TomoSamsung's enableIfSupported check.
        TomoSamsung tomoSamsung = new TomoSamsung(getApplicationContext(), this);
        tomoSamsung.enableIfSupported();

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guests skip the cart refresh. For logged-in users the refresh only logs its outcome.
        if (super.loggedIn(this)) updateCartInfo(); // only update cart if user is logged in
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the event manager alongside the activity.
        NanigansEventManager.getInstance().onDestroy();
    }

    /**
     * Decides, until the prompted flag is set, whether to slide in the privacy notice. Past the
     * cutoff date the prompt is marked done without showing. Before it, account details decide,
     * and the notice shows only for accounts created before the policy change date.
     * GregorianCalendar months are zero-based, so each month argument is one less than the
     * calendar month.
     */
    private void handlePrivacyPolicyNotice() {
        boolean customerPrompt = SharedPreferencesUtils.getPrivacyPolicyPrompted(this);

        // If customer has not been prompted before, proceed
        if (!customerPrompt) {
            // After 11/05/2017 the notice is never shown again
            Date policyNoticeReleaseDate = new GregorianCalendar(2017, 10, 5).getTime();
            Date today = Calendar.getInstance().getTime();
            if (today.after(policyNoticeReleaseDate)) {
                SharedPreferencesUtils.setPrivacyPolicyPrompted(true, MainActivity.this);
                return;
            }
            // Accounts created before this date are shown the notice
            final Date policyStateChangeDate = new GregorianCalendar(2017, 7, 23).getTime();

            // If account created before 8/23/2017, make sure they see changes
            TomoService.getInstance().fetchAccountDetails(new Responder<AccountDetails>(this) {
                @Override
                public void success(AccountDetails userDetails) {
                    if (userDetails.created_at.before(policyStateChangeDate)) {
                        showPrivacyPolicyNotice();
                    } else {
                        SharedPreferencesUtils.setPrivacyPolicyPrompted(true, MainActivity.this);
                    }
                    //Saving if customer has any orders
                    saveRepeatCustomer(userDetails);
                }
            });
        }
    }

    /**
     * Saves whether the account has at least one completed order. Any exception from reading or
     * saving is logged at debug level and otherwise ignored.
     */
    private void saveRepeatCustomer(AccountDetails details) {
        try {
            SharedPreferencesUtils.saveRepeatCustomer(details.completed_orders_count > 0, getApplicationContext());
        } catch (Exception ex) {
            Log.d("completed_orders_count", ex.getMessage());
        }
    }

    /**
     * Slides the notice up by 300 pixels over 500 ms. Links in the HTML string become tappable
     * through LinkMovementMethod. The close button reverses the slide and records the prompt, so
     * handlePrivacyPolicyNotice skips it from then on.
     */
    private void showPrivacyPolicyNotice() {
        final View privacyNotification = findViewById(R.id.privacy_notification);
        TextView promptTextView = (TextView) privacyNotification.findViewById(R.id.privacy_prompt_text_view);
        promptTextView.setMovementMethod(LinkMovementMethod.getInstance());
        promptTextView.setText(Html.fromHtml(getResources().getString(R.string.privacy_update_prompt)));
        ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePrivacyPolicyNotice();
                SharedPreferencesUtils.setPrivacyPolicyPrompted(true, MainActivity.this);
            }
        });
        privacyNotification.animate().setDuration(500).translationY(-300);
    }

    private void hidePrivacyPolicyNotice() {
        final View privacyNotification = findViewById(R.id.privacy_notification);
        // Animates back to the layout position, undoing the translation from
        // showPrivacyPolicyNotice.
        privacyNotification.animate().setDuration(500).translationY(0);
    }

    /**
     * Adds the sales fragment only once, under a tag specific to this class, using
     * commitAllowingStateLoss so it can also run from the A/B callback. When the tagged fragment
     * already exists, only its arguments are replaced and nothing is re-added. With no SALES_URL
     * extra the arguments bundle is empty.
     */
    private void showSalesFragment() {
        Bundle args = new Bundle();
        Intent intent = getIntent();

        if (intent.hasExtra(SALES_URL_EXTRA_KEY)) {
            args.putString(SalesFragment.SALES_URL_EXTRA_KEY, intent.getStringExtra(SALES_URL_EXTRA_KEY));
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment salesFragment = fm.findFragmentByTag(salesFragmentTag());

        // If this is the first time the SalesFragment is shown, create a new one.
        if (salesFragment == null) {
            Fragment f = new SalesFragment();
            f.setArguments(args);
            fm.beginTransaction()
                    .add(R.id.content_frame, f, salesFragmentTag())
                    .commitAllowingStateLoss();
        }

        // If SalesFragment already exists, update with args.
        else {
            salesFragment.setArguments(args);
        }
    }

    /**
     * Returns true whenever the favorites flag is unset, even before the fetch finishes and even
     * if the user turns out to have no favorites. The tooltip appears only when the fetch returns
     * at least one item, and only then does showFavoritesOnboarding set the flag.
     */
    private boolean checkFavoritesOnboarding() {
        boolean firstOnboardedEver = SharedPreferencesUtils.getFavoritesOnboardedFlag(this);

        if (!firstOnboardedEver) {
            TomoService.getInstance().fetchFavorites(new Responder<Favorites>(this){
                @Override
                public void success(Favorites favorites) {
                    if (favorites.favoriteItems != null && favorites.favoriteItems.size() > 0) {
                        showFavoritesOnboarding();
                    }
                }
            }, 1);
            return true;
        }
        return false;
    }

    /**
     * Shows the tooltip synchronously the first time and reports whether it did so.
     */
    private boolean checkRecentlyViewedOnboarding() {
        boolean firstOnboardedEver = SharedPreferencesUtils.getRecentlyViewedOnboardedFlag(this);

        if (!firstOnboardedEver) {
            showRecentlyViewedOnboarding();
            return true;
        }
        return false;
    }

    private void showFavoritesOnboarding() {
        // The flag is set before the UI is built, so the tooltip is offered only once. The tooltip
        // sits below menu_item_pixel and ignores outside and inside touches. It closes through
        // got_it_button or the home item, both of which call dismissOnboarding.
        SharedPreferencesUtils.setFavoritesOnboardedFlag(true, this);
        View anchorView = MainActivity.this.findViewById(R.id.menu_item_pixel);
        onboardingTooltip = new SimpleTooltip.Builder(this)
                .anchorView(anchorView)
                .gravity(Gravity.BOTTOM)
                .contentView(R.layout.favorite_onboarding_menu)
                .arrowColor(getResources().getColor(R.color.tooltip_background))
                .padding(12f)
                .animated(false)
                .transparentOverlay(false)
                .dismissOnOutsideTouch(false)
                .dismissOnInsideTouch(false)
                .modal(false)
                .build();

        // A full-size view whose listener consumes every touch. Added to content_frame, it keeps
        // the content underneath from being touched while the tooltip is up.
        onboardingOverlayView = new View(this);
        onboardingOverlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        onboardingOverlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        if (onboardingOverlayView.getParent() == null) {
            ViewGroup content = (ViewGroup) MainActivity.this.findViewById(R.id.content_frame);
            content.addView(onboardingOverlayView);
        }

        // Removes only the top padding of the tooltip content and keeps the left, right and bottom
        // values.
        View contentView = onboardingTooltip.findViewById(R.id.favorites_menu_onboarding_content_view);
        contentView.setPadding(contentView.getPaddingLeft(), 0,
                contentView.getPaddingRight(), contentView.getPaddingBottom());

        TextView onboardingText = (TextView) onboardingTooltip.findViewById(R.id.favorite_onboarding_menu_text_view);
        SpannableString spanString = new SpannableString(onboardingText.getText());
        // Colors the word in the tooltip text. For the text "Tap Favorites to see saved items",
        // start is 4 and the span covers characters 4 to 13, since "Favorites" has 9 characters.
        int start = spanString.toString().indexOf("Favorites");
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tomo_blue)),
                start, start + "Favorites".length(), 0);
        onboardingText.setText(spanString);

        onboardingTooltip.show();

        CustomFontButton dismissButton = (CustomFontButton) onboardingTooltip.findViewById(R.id.got_it_button);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.dismissOnboarding();
            }
        });

    }

    /**
     * Same structure as the favorites tooltip but with its own layout, ids and flag. This one runs
     * only from onCreate, after the favorites flag is already set.
     */
    private void showRecentlyViewedOnboarding() {
        SharedPreferencesUtils.setRecentlyViewedOnboardedFlag(true, this);
        View anchorView = MainActivity.this.findViewById(R.id.menu_item_pixel);
        onboardingTooltip = new SimpleTooltip.Builder(this)
                .anchorView(anchorView)
                .gravity(Gravity.BOTTOM)
                .contentView(R.layout.recently_viewed_onboarding_menu)
                .arrowColor(getResources().getColor(R.color.tooltip_background))
                .padding(12f)
                .animated(false)
                .transparentOverlay(false)
                .dismissOnOutsideTouch(false)
                .dismissOnInsideTouch(false)
                .modal(false)
                .build();

        onboardingOverlayView = new View(this);
        onboardingOverlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        onboardingOverlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        if (onboardingOverlayView.getParent() == null) {
            ViewGroup content = (ViewGroup) MainActivity.this.findViewById(R.id.content_frame);
            content.addView(onboardingOverlayView);
        }

        View contentView = onboardingTooltip.findViewById(R.id.recently_viewed_onboarding_content_view);
        contentView.setPadding(contentView.getPaddingLeft(), 0,
                contentView.getPaddingRight(), contentView.getPaddingBottom());

        TextView onboardingText = (TextView) onboardingTooltip.findViewById(R.id.recently_viewed_onboarding_menu_text_view);
        SpannableString spanString = new SpannableString(onboardingText.getText());
        // Same highlighting as for favorites. "Recently Viewed" has 15 characters, so the span
        // ends 15 past its index.
        int start = spanString.toString().indexOf("Recently Viewed");
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tomo_blue)),
                start, start + "Recently Viewed".length(), 0);
        onboardingText.setText(spanString);

        onboardingTooltip.show();

        CustomFontButton dismissButton = (CustomFontButton) onboardingTooltip.findViewById(R.id.got_it_button);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.dismissOnboarding();
            }
        });
    }

    /**
     * Each part is checked for null, so a call with no onboarding showing does nothing, as on most
     * home taps. The fields are cleared so a later call won't dismiss or remove the same views
     * again.
     */
    private void dismissOnboarding(){
        if (onboardingTooltip != null) {
            onboardingTooltip.dismiss();
            onboardingTooltip = null;
        }

        if (onboardingOverlayView != null && onboardingOverlayView.getParent() != null) {
            ((ViewGroup) onboardingOverlayView.getParent()).removeView(onboardingOverlayView);
            onboardingOverlayView = null;
        }
    }

    /**
     * Neither callback changes any state here; each one only logs.
     */
    private void updateCartInfo(){
        TomoService.getInstance().cartShow(new Responder<Order>(this){

            @Override
            public void success(Order order) {
                Log.d("tomo", "updateCartInfo: success");
            }

            @Override
            public void failure(String message){
                Log.d("tomo", "updateCartInfo: failure" + message );
            }
        });

    }

    /**
     * Callback from SalesFragment. It restores the sales name so that the next back press finishes
     * the activity.
     */
    @Override
    public void setSalesFragment() {
        currentFragmentClass = "com.obtetix.SalesFragment";
    }


    /**
     * Blocks the UI while the signup-wall bucket is fetched. On success, bucket "skip" caches true
     * and any other bucket caches false, and the cached value is read back to choose the screen.
     * On failure nothing is cached and the wall is shown, so the next launch fetches again.
     */
    private void fetchSignupWallTestBucket() {
        showBlockingProgressLoader();
        TomoService.getInstance().getTestBucket(new Responder<AbTest>(this){

            @Override
            public void success(AbTest abTest) {
                hideBlockingProgressLoader();
                SharedPreferencesUtils.setSkipSignupWallFlag(abTest.bucket.equals("skip"), MainActivity.this);

                if (SharedPreferencesUtils.getSkipSignupWallFlag(MainActivity.this)) {
                    showSalesFragment();
                } else {
                    showSignupWall();
                }
            }

            @Override
            public void failure(String message){
                hideBlockingProgressLoader();
                showSignupWall();
            }

        }, ABTest.SKIP_SIGNUP_WALL);
    }

    /**
     * Has the single View parameter of a layout onClick handler and delegates to TomoService's
     * reward credit alert.
     */
    public void showRewardCreditInfo(View view) {
        TomoService.getInstance().showRewardCreditAlert(this);
    }

    /**
     * Reports the launch URL only for ACTION_VIEW intents that carry data, which are deep-link
     * launches. A launcher start with ACTION_MAIN reports nothing.
     */
    private void trackNanigans() {
        // For app launching
        if (getIntent().getAction() != null) {
            String action = getIntent().getAction();
            Uri data = getIntent().getData();

            if (action.equals(Intent.ACTION_VIEW) && data != null) {
                String urlString = data.toString();
                NanigansEventManager.getInstance().trackAppLaunch(urlString);
            }
        }
    }

    @Override
    public void getWithAppliedFilters(HashMap filterNameValues) {
        this.storeFragment.reFetchStore(filterNameValues);
    }

    /**
     * Builds a new drawer toggle and adapter on each call. The account entry is removed from a
     * copy, so dOptions itself keeps every entry for later repaints.
     */
    private void paintDrawer() {
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            @Override
            public void onDrawerSlide(View drawerView, float s) {
                // Passes 0 instead of the real offset, which holds the toggle icon in its closed
                // form while the drawer slides.
                super.onDrawerSlide(drawerView, 0);
            }

            public void onDrawerOpened(View v) { }
        };

        final ListView drawerList = (ListView) findViewById(R.id.left_drawer);


        // Adapt the options available based on login status
        List<DrawerOption> optionsList = new ArrayList<DrawerOption>(Arrays.asList(dOptions));
        if (SharedPreferencesUtils.getEmail(getApplicationContext()) == null) {
            optionsList.remove(1); // order is hard coded, index 1 is the account option
        }

        DrawerOption[] visibleOptions = optionsList.toArray(new DrawerOption[optionsList.size()]);
        drawerList.setAdapter(new DrawerOptionsAdapter(getApplicationContext(), 0, visibleOptions));

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The option is taken from the adapter, not from dOptions, so positions match the
                // filtered list on screen.
                DrawerOption option = (DrawerOption) drawerList.getAdapter().getItem(position);
                option.handleSelected();

                closeDrawer();
            }
        });

        drawerLayout.addDrawerListener(mDrawerToggle);
    }

    private String salesFragmentTag() {
        // For this class the tag is "salesFragment_com.obtetix.MainActivity"; a subclass
        // gets its own tag.
        return "salesFragment_" + getClass().getCanonicalName();
    }

    private void closeDrawer() {
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(findViewById(R.id.left_drawer));
    }

    /**
     * Also returns false when the layout has no drawer layout.
     */
    private boolean isDrawerOpen() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View drawerList = (View) findViewById(R.id.left_drawer);
        return (drawerLayout != null && drawerLayout.isDrawerOpen(drawerList));
    }

    /**
     * Replaces content_frame and pushes the change onto the back stack so onBackPressed can pop
     * it. The tracking fields are set before the transaction, so they name the new fragment even
     * if committing throws. On failure the error is logged, pending transactions are flushed, and
     * the loader that launchStore shows is hidden.
     */
    public void swapFragment(Fragment fragment){
        try {
        // This stores Class.toString(), for example "class com.obtetix.StoreFragment", which
        // onBackPressed matches by substring.
        currentFragmentClass = fragment.getClass().toString();
        currentFragment = fragment;
        FragmentTransaction ftrans = getSupportFragmentManager().beginTransaction();
            ftrans.replace(R.id.content_frame, fragment);
            ftrans.addToBackStack(null);
            ftrans.commit();
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.log(Log.ERROR,"swapFragment failed", e.getMessage());
            // clean up the fragment manager if anything gets in a wonky state
            getSupportFragmentManager().executePendingTransactions();
            hideBlockingProgressLoader();
        }
    }

    @Override
    public void onBackPressed(){
        // Checks run in priority order: an open drawer closes, then the cart closes, then the
        // sales screen exits, then an open store filter panel closes, and otherwise the back stack
        // pops. On a StoreFragment with filters open, "class com.obtetix.StoreFragment" doesn't
        // match .*SalesFragment.*, so closeFilters(true) runs and nothing is popped.
        if(isDrawerOpen()){
            closeDrawer();
            return;
        }

        // Every back press that gets past the drawer check hides any blocking loader.
        hideBlockingProgressLoader();

        if (cartShown()){
            hideCart();
        } else if (Pattern.matches(".*SalesFragment.*", currentFragmentClass)){
            finish(); // close the activity
        } else {
            if (currentFragment != null && currentFragment instanceof StoreFragment) {
                StoreFragment storeFrag = (StoreFragment) currentFragment;
                if(storeFrag != null && storeFrag.filtersActive()) {
                    storeFrag.closeFilters(true);
                    return;
                }
            }

            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        paintDrawer(); //sign in status changed
        // The request codes match the drawer's login launches: 2001 from account and 2005 from
        // recently viewed, while 2004 is accepted with no action. Both handled codes act only on
        // RESULT_OK with an email now stored. For 2001 the cart item is also shown and the swap is
        // posted to a later pass of the main loop.
        if (requestCode == 2001) {
            if (resultCode == RESULT_OK && SharedPreferencesUtils.getEmail(this) != null) {
                setCartItemVisibility(true);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        swapFragment(new AccountFragment());
                    }
                });
            }
        } else if (requestCode == 2004) {
        } else if (requestCode == 2005) {
            if (resultCode == RESULT_OK && SharedPreferencesUtils.getEmail(this) != null) {
                swapFragment(new RecentlyViewedFragment());
            }
        }
    }

    /**
     * Shows the blocking loader before the swap. The store is passed as a Parcelable under the
     * "store" key, and the fragment is kept in storeFragment for filter callbacks.
     */
    public void launchStore(Store store) {
        showBlockingProgressLoader();
        storeFragment = new StoreFragment();
        Bundle args = new Bundle();
        args.putParcelable("store", store);
        storeFragment.setArguments(args);
        swapFragment(storeFragment);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item closes the cart and any onboarding before the toggle handles the tap. The
        // cart item toggles the cart. Any other item returns false, so it is not consumed here.
        switch (item.getItemId()) {
            case android.R.id.home: {
                hideCart();
                dismissOnboarding();
                mDrawerToggle.onOptionsItemSelected(item);
                return true;
            }

            case R.id.menu_cart: {
                toggleCart();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer state after restoration. It relies on
        // paintDrawer in onCreate having built mDrawerToggle.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration to the latest toggle so its indicator matches the drawer.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }



    @Override
    protected int getMenuId() {
        return R.menu.menu_main;
    }
}
