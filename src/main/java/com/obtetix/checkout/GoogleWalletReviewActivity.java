/*
 * Shows a review screen for paying an order with a Google Wallet masked wallet, then places the
 * order using the full wallet. onCreate takes the masked wallet from the intent and asks
 * TomoService for the matching order; on success it builds the wallet fragment and the list of
 * items and totals. placeOrder builds a cart from the current order and asks the Wallet API for
 * the full wallet, whose result arrives in onActivityResult. processFullWallet sends the payment
 * token to TomoService and, on success, opens the order-complete screen. The order field is shared
 * state: each successful fetch replaces it, and both the list and the cart are built from whatever
 * it holds at that moment.
 */
package com.obtetix.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.stripe.android.model.Token;
import com.obtetix.BaseActionBarActivity;
import com.obtetix.HeaderListAdapter;
import com.obtetix.R;
import com.obtetix.model.Adjustment;
import com.obtetix.model.Order;
import com.obtetix.model.OrderItem;
import com.obtetix.util.GoogleApiManager;
import com.obtetix.util.Responder;
import com.obtetix.util.TomoService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GoogleWalletReviewActivity extends BaseActionBarActivity {

    /**
     * Intent extra key under which the full wallet's payment descriptions are passed to
     * OrderCompleteActivity as a string list.
     */
    public static final String GOOGLE_WALLET_PAYMENT_DESCRIPTIONS_EXTRA = "GOOGLE_WALLET_PAYMENT_DESCRIPTIONS_EXTRA";

    /**
     * These request codes let onActivityResult tell a masked wallet change made in the fragment
     * (1003) apart from the resolution of loadFullWallet (1004), so they must stay distinct.
     */
    private static final int REQUEST_CODE_CHANGE_MASKED_WALLET = 1003;
    private static final int REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET = 1004;
    /**
     * Account name given to the wallet fragment: the development name unless
     * TomoService.isProduction or TomoService.isTestingAndroidPay is true.
     */
    public static final String GOOGLE_WALLET_ACCOUNT_NAME = ((!TomoService.isProduction) && (!TomoService.isTestingAndroidPay)) ?
            "Touch of Modern Development" : "Touch of Modern";

    /**
     * Masked wallet from the launching intent; placeOrder uses its Google transaction id for the
     * full wallet request.
     */
    private MaskedWallet mMaskedWallet;
    /**
     * Order under review; each successful fetchOrder replaces it, and setupListViewItems and
     * createFullWalletRequest read it.
     */
    private Order order;
    /**
     * Built in onCreate and connected in onStart; placeOrder passes it to loadFullWallet.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_wallet_review);

        mGoogleApiClient = GoogleApiManager.buildGoogleApiClient(this);

        // Order passed by the caller; when a masked wallet is present, it is replaced by the order
        // the service returns for that wallet.
        order = getIntent().getParcelableExtra(OrderFragment.ORDER_EXTRA_KEY);

        // With a masked wallet, fetch the matching order from the service.
        if (getIntent().hasExtra(MASKED_WALLET_KEY)) {
            mMaskedWallet = getIntent().getParcelableExtra(MASKED_WALLET_KEY);

            // The loader blocks the screen until fetchOrder answers, and both callbacks hide it.
            showBlockingProgressLoader();
            TomoService.getInstance().fetchOrder(mMaskedWallet, new Responder<Order>(this) {
                @Override
                public void success(Order orderIn) {
                    hideBlockingProgressLoader();

                    order = orderIn;
                    // The fragment and list are built only after the order arrives, so neither is
                    // set up if the fetch fails or no masked wallet was passed.
                    setupGoogleWalletFragment();
                    setupListViewItems();
                }

                @Override
                public void failure(String s) {
                    super.failure(s);
                    hideBlockingProgressLoader();
                }
            });
        }
    }

    /**
     * Rebuilds the review list from order in this sequence: one row per order item, a Subtotal row
     * from item_total, one row per adjustment, then a Total row from total. Every call sets a new
     * adapter, so calling it again after a refetch replaces all rows.
     */
    private void setupListViewItems() {
        ListView lv = (ListView) findViewById(R.id.google_wallet_review_listview);
        List<HeaderListAdapter.Item> items = new ArrayList<HeaderListAdapter.Item>();

        for (OrderItem orderItem : order.order_items) {
            items.add(new OrderReviewActivity.ListItem(orderItem));
        }

        items.add(new OrderReviewActivity.AdjustmentListItem(new Adjustment("Subtotal", order.item_total)));

        for (Adjustment adjustment : order.adjustments) {
            items.add(new OrderReviewActivity.AdjustmentListItem(adjustment));
        }

        items.add(new OrderReviewActivity.AdjustmentListItem(new Adjustment("Total", order.total)));

        HeaderListAdapter adapter = new HeaderListAdapter(getApplicationContext(), 0, items);
        lv.setAdapter(adapter);
    }

    /**
     * Creates a wallet fragment that shows the masked wallet details and puts it in the frame
     * layout, replacing any fragment already there. The masked wallet request code makes a change
     * the user picks in the fragment come back to onActivityResult as
     * REQUEST_CODE_CHANGE_MASKED_WALLET.
     */
    private void setupGoogleWalletFragment() {

        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setMaskedWalletDetailsLogoImageType(3)
                .setMaskedWalletDetailsTextAppearance(R.style.googleWalletFragmentDetailsTextAppearance)
                .setMaskedWalletDetailsBackgroundColor(ContextCompat.getColor(this, android.R.color.background_light))
                .setMaskedWalletDetailsHeaderTextAppearance(R.style.googleWalletFragmentDetailsHeaderTextAppearance);

        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                .setEnvironment(GoogleApiManager.GOOGLE_WALLET_ENVIRONMENT)
                .setFragmentStyle(walletFragmentStyle)
                .setTheme(0)
                .setMode(2)
                .build();
        SupportWalletFragment walletFragment = SupportWalletFragment.newInstance(walletFragmentOptions);

        WalletFragmentInitParams walletFragmentInitParams = WalletFragmentInitParams.newBuilder()
                .setMaskedWallet(mMaskedWallet)
                .setMaskedWalletRequestCode(REQUEST_CODE_CHANGE_MASKED_WALLET)
                .setAccountName(GOOGLE_WALLET_ACCOUNT_NAME)
                .build();

        walletFragment.initialize(walletFragmentInitParams);

        getSupportFragmentManager().beginTransaction().replace(R.id.google_wallet_review_framelayout, walletFragment).commit();
    }

    /**
     * Takes a View so it can be bound as a click handler. It needs mMaskedWallet, so it only works
     * when the activity was started with a masked wallet. The loader shown here stays up until
     * onActivityResult or processFullWallet hides it.
     */
    public void placeOrder(View v) {

        showBlockingProgressLoader();
        FullWalletRequest fullWalletRequest = createFullWalletRequest(mMaskedWallet.getGoogleTransactionId());
        Wallet.Payments.loadFullWallet(mGoogleApiClient, fullWalletRequest, REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET);

    }

    /**
     * Builds a USD cart from order. Each item's line total is quantity times price as a float,
     * then formatted: for example, quantity 2 and price "12.50" give 25.0, printed "25.0" and sent
     * as "25.00". Adjustments become lines that carry only a total price.
     */
    private FullWalletRequest createFullWalletRequest(String googleTransactionId) {
        Cart.Builder cartBuilder = Cart.newBuilder();

        for (OrderItem orderItem : order.order_items) {
            String total = String.valueOf(orderItem.quantity * Float.valueOf(orderItem.price));
            cartBuilder.addLineItem(LineItem.newBuilder()
                    .setCurrencyCode("USD")
                    .setDescription(orderItem.name)
                    .setQuantity(String.valueOf(orderItem.quantity))
                    .setUnitPrice(orderItem.price)
                    .setTotalPrice(formatValue(total))
                    .build());
        }

        for (Adjustment adjustment : order.adjustments) {

            // The role is chosen by name, ignoring case. Shipping is tested first, so "Shipping
            // tax" counts as SHIPPING; names with neither word, such as discounts, stay REGULAR.
            int role = LineItem.Role.REGULAR;
            if (adjustment.name.toLowerCase().contains("shipping")) {
                role = LineItem.Role.SHIPPING;
            } else if (adjustment.name.toLowerCase().contains("tax")) {
                role = LineItem.Role.TAX;
            }

            cartBuilder.addLineItem(LineItem.newBuilder()
                    .setCurrencyCode("USD")
                    .setDescription(adjustment.name)
                    .setRole(role)
                    .setTotalPrice(formatValue(adjustment.amount))
                    .build());
        }

        cartBuilder.setCurrencyCode("USD");
        // The cart total is the order's own total, not a sum of the lines added above.
        cartBuilder.setTotalPrice(formatValue(order.total));

        FullWalletRequest.Builder requestBuilder = FullWalletRequest.newBuilder()
                .setGoogleTransactionId(googleTransactionId)
                .setCart(cartBuilder.build());

        return requestBuilder.build();
    }

    /*
      Format a value into a standard, 2-decimal place format.
     */
    private String formatValue(String value) {
        // Float.valueOf throws NumberFormatException on text that is not a number. Locale.US keeps
        // a dot as the decimal separator whatever the device locale, and the value is rounded to
        // two places, so "7" becomes "7.00" and "3.456" becomes "3.46".
        return String.format(Locale.US, "%.2f", Float.valueOf(value));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connected on every start because placeOrder's loadFullWallet call uses this client.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled resolution, with or without data or an error code, unblocks the screen.
        if (resultCode != RESULT_OK) {
            hideBlockingProgressLoader();
        }
        if (data != null) {
            // -1 is the default when the result carries no EXTRA_ERROR_CODE; any other value is a
            // wallet error.
            int errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);

            if (errorCode == -1) {

                // A non-OK result without an error code takes no further action.
                if (resultCode == RESULT_OK) {
                    // Each request code routes its payload. A full wallet goes to
                    // processFullWallet, which keeps the loader up until the order call answers; a
                    // changed masked wallet goes to handleMaskedWalletChange.
                    switch (requestCode) {
                        case REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET:
                            // Get full wallet results
                            if ((resultCode == RESULT_OK) && data.hasExtra(WalletConstants.EXTRA_FULL_WALLET)) {
                                processFullWallet((FullWallet) data.getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET));
                            }

                            break;
                        case REQUEST_CODE_CHANGE_MASKED_WALLET:
                            if (data.hasExtra(WalletConstants.EXTRA_MASKED_WALLET)) {
                                handleMaskedWalletChange((MaskedWallet) data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET));
                            }

                            break;
                    }
                }
            } else {
                // An error code hides the loader and shows a toast even when resultCode is
                // RESULT_OK.
                hideBlockingProgressLoader();
                handleError(errorCode);
            }
        }
    }

    /**
     * Refetches the order for a changed masked wallet only when the billing and shipping addresses
     * and both their names are present; otherwise the change is ignored. Only the list is
     * refreshed: mMaskedWallet and the fragment keep the wallet from the intent.
     */
    private void handleMaskedWalletChange(MaskedWallet newMaskedWallet) {

        if (newMaskedWallet.getBuyerBillingAddress() != null && newMaskedWallet.getBuyerBillingAddress().getName() != null &&
                newMaskedWallet.getBuyerShippingAddress() != null && newMaskedWallet.getBuyerShippingAddress().getName() != null)
        {
            showBlockingProgressLoader();
            TomoService.getInstance().fetchOrder(newMaskedWallet, new Responder<Order>(this) {
                @Override
                public void success(Order orderIn) {
                    hideBlockingProgressLoader();

                    order = orderIn;
                    setupListViewItems();
                }

                @Override
                public void failure(String s) {
                    super.failure(s);
                    hideBlockingProgressLoader();
                }
            });
        }

    }

    /**
     * The spending limit error gets its own message; any other code is shown as its number.
     */
    private void handleError(int errorCode) {
        switch (errorCode) {
            case WalletConstants.ERROR_CODE_SPENDING_LIMIT_EXCEEDED:
                toastMessage("Total charge exceeds the Google Wallet charge limit");
                break;
            default:
                // unrecoverable error
                toastMessage(String.format("Error code: %d", errorCode));
                break;
        }
    }

    private void toastMessage(String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the full wallet's payment method token to placeAndroidPayOrder. In the production
     * wallet environment the token string is parsed with Token.fromString and only its id is sent;
     * otherwise the raw string is sent. Any exception while reading or parsing the token, or while
     * starting the call, is caught: the loader is hidden and the exception message is toasted.
     */
    private void processFullWallet(final FullWallet fullWallet) {
        try {
            // Send PayData.PaymentMethodToken
            String token = fullWallet.getPaymentMethodToken().getToken();
            if (GoogleApiManager.GOOGLE_WALLET_ENVIRONMENT == WalletConstants.ENVIRONMENT_PRODUCTION){
                token = Token.fromString(token).getId();
            }

            TomoService.getInstance().placeAndroidPayOrder(token, fullWallet, new Responder<Order>(this) {
                @Override
                public void success(Order orderIn) {
                    hideBlockingProgressLoader();

                    // On success, the placed order and the wallet's payment descriptions go to
                    // OrderCompleteActivity, and finish removes this screen so Back does not
                    // return to an order already paid.
                    Intent intent = new Intent(getApplicationContext(), OrderCompleteActivity.class);
                    intent.putExtra(OrderFragment.ORDER_EXTRA_KEY, (Parcelable) orderIn);
                    intent.putStringArrayListExtra(GOOGLE_WALLET_PAYMENT_DESCRIPTIONS_EXTRA, new ArrayList<String>(Arrays.asList(fullWallet.getPaymentDescriptions())));
                    startActivity(intent);
                    finish();
                }

                @Override
                public void failure(String s) {
                    // The failure is logged before the Responder's default failure handling runs.
                    Log.e("androidpay", s);
                    super.failure(s);
                    hideBlockingProgressLoader();
                }
            });
        } catch (Exception e) {
            hideBlockingProgressLoader();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.i("AuthenticationException", e.getMessage());
        }
    }




}
