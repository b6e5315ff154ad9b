/*
 * Shows the shopping cart in a fragment and sends the shopper into one of several checkout paths.
 * Orders mostly arrive through the OrderUpdater observable: network callbacks hand fresh orders to
 * it, update() receives them, and setOrder() chooses between the active cart list and the
 * expired-cart restore panel. The active list is a HeaderListAdapter with one row per order item,
 * then a shared gift message row and a ShippedShield row; the ShippedShield row's fee label is
 * kept in the shared fee field. The checkout button and the PayPal path, which runs through
 * Braintree first, end in startCheckout(). The Google Pay and TomoSamsung buttons start their own
 * payment flows, each guarded by an empty-cart check.
 */
package com.obtetix.checkout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mineno.shippedshield.ShippedShield;
import com.mineno.shippedshield.exception.ShieldException;
import com.mineno.shippedshield.model.ShieldOffer;
import com.mineno.shippedshield.widget.LearnMoreDialog;
import com.obtetix.BaseActionBarActivity;
import com.obtetix.BaseFragment;
import com.obtetix.ExpiredOrderItemsAdapter;
import com.obtetix.HeaderListAdapter;
import com.obtetix.ProgressListItem;
import com.obtetix.R;
import com.obtetix.login.LoginActivity;
import com.obtetix.model.BillingMethod;
import com.obtetix.model.BillingMethodsWrapper;
import com.obtetix.model.Order;
import com.obtetix.model.OrderItem;
import com.obtetix.model.Settings;
import com.obtetix.model.Token;
import com.obtetix.model.TomoResponse;
import com.obtetix.util.CartExpirationAlarm;
import com.obtetix.util.CustomFontButton;
import com.obtetix.util.GooglePayManager;
import com.obtetix.util.OrderCompleteUpdater;
import com.obtetix.util.OrderUpdater;
import com.obtetix.util.PayPalParamsBuilder;
import com.obtetix.util.Responder;
import com.obtetix.util.SharedPreferencesUtils;
import com.obtetix.util.TomoExceptionLogger;
import com.obtetix.util.TomoSamsung;
import com.obtetix.util.TomoService;
import com.obtetix.util.session.SessionManager;
import com.obtetix.util.shippedshield.ShippedShieldUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends BaseFragment implements Observer {
	// Extras
	public static final String ORDER_EXTRA_KEY = "ORDER_EXTRA_KEY";
	public static final String ORDER_URL_EXTRA_KEY = "ORDER_URL_EXTRA_KEY";
	public static final String GIFT_MESSAGE_EXTRA_KEY = "GIFT_MESSAGE_EXTRA_KEY";
	public static final String VARIATION_ID_KEY = "VARIATION_ID_KEY";
	public static final String EXTEND_PLAN_KEY = "EXTEND_PLAN_KEY";

	/**
	 * Cleared in onSaveInstanceState and set again in onResume, so it is true only while the
	 * fragment's state has not been saved.
	 */
	private boolean isSafeToAddFragment = true;
	private boolean shouldShowWalletFragmentOnResume = false;
	/**
	 * Becomes true after the server accepts PayPal as the processor, through first-time checkout,
	 * adding a billing method or changing the default. startPaypalCheckout then goes straight to
	 * checkout, and startCheckout blanks processor_id so the review screen opens.
	 */
	private boolean paypalProcessorSet = false;
	/**
	 * Starts true, so until fetchBillingMethods succeeds a new PayPal nonce takes the first-time
	 * checkout path instead of being added as an extra billing method.
	 */
	private boolean billingMethodsEmpty = true;
	/**
	 * Holds the last method with processor "paypal" from a billing fetch. It is not cleared when a
	 * later fetch has none.
	 */
	private BillingMethod paypalBillingMethod = null;
	/**
	 * Set just before the default billing method is changed, so that a successful change continues
	 * into startCheckout.
	 */
	private boolean checkoutPending = false;

	private Order order;
	private View view;
	private Context mContext;
	private Activity attachedActivity;
	private BraintreeFragment braintreeFragment;
	/**
	 * Kept so startPaypalCheckout can retry creating the Braintree fragment if the first attempt
	 * left it null.
	 */
	private String braintreeToken;
	/**
	 * A single instance that is reused on every list rebuild, so the gift message row keeps the
	 * same object across refreshes.
	 */
	private GiftMessageItem giftMessage;

	private int variationId;
	private String extendProtectionPlanId;
	/**
	 * Guards restoreCart against repeat taps: it is true from the request until its success or
	 * failure callback.
	 */
	private boolean pendingCartRestore = false;
	private ViewGroup container;

	/**
	 * Starts true and is set true by any touch on the shield switch. The checked-change listener
	 * consumes it, so only the first change and touch-driven changes reach the server and the fee
	 * lookup.
	 */
	private Boolean isTouched = true;
	/**
	 * Last state of the shield switch. It is sent to the server from onCreateView and reapplied to
	 * the switch each time the row is bound.
	 */
	private Boolean isShippedShieldEnabled = true;
	/**
	 * Label of the most recently bound ShippedShield row. It stays null until that row is first
	 * bound; updateShippedShieldValue then skips the text and only hides the loader.
	 */
	TextView fee;

	public static final int REQUEST_CODE_MASKED_WALLET = 1001;
	/**
	 * Created in setupGooglePay. isReadyToGooglePay returns early while it is null, so an earlier
	 * refreshGooglePay does nothing.
	 */
	PaymentsClient paymentsClient;


	/**
	 * Builds the cart view and starts its data flow. It registers with both updaters, then either
	 * adds the passed variation to the cart or fetches the current order. When no email is stored,
	 * it opens login first, and the result comes back under request code 2003. It then wires the
	 * checkout, payment, cancel and restore buttons and ShippedShield.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		startLoading();
		getActivity().getApplicationContext();
		// These registrations are undone in onDestroy; until then every OrderUpdater notification
		// reaches setOrder.
		OrderUpdater.INSTANCE.addObserver(this);
		OrderCompleteUpdater.INSTANCE.addObserver(this);
		this.container = container;

		view = inflater.inflate(R.layout.order, container, false);
		// Passes the freshly inflated view because getView() is still null while onCreateView
		// runs.
		refreshSamsungPay(view);
		refreshGooglePay();

		Bundle arguments = getArguments();
		if (arguments != null) {
			// getInt gives 0 when the key is absent, and 0 is treated as no item to add.
			variationId = arguments.getInt(VARIATION_ID_KEY);
			extendProtectionPlanId = arguments.getString(EXTEND_PLAN_KEY);

			// A non-zero variation means this fragment was opened to add that item. With arguments
			// but no variation, no fetch starts here, and the cart relies on the order cached in
			// OrderUpdater (see onActivityCreated) or on later updates.
			if (variationId != 0) {
				if (SharedPreferencesUtils.getEmail(getContext()) != null) {
					addOrderToCart();
				} else {
					Intent loginIntent = new Intent(getContext(), LoginActivity.class);
					loginIntent.putExtra("result_expected", true);
					loginIntent.putExtra("SKIP_ONBOARDING_EXTRA", true);
					loginIntent.putExtra("ADD_TO_CART_EXTRA", true);
					// onActivityResult picks up request code 2003 and calls addOrderToCart again
					// once an email is stored.
					startActivityForResult(loginIntent, 2003);
				}
			}

		} else {
			if (order == null) {
				startLoading();
			}

			fetchOrderAndRefreshItems(view, container);
		}

		TextView rewardTextView = (TextView) view.findViewById(R.id.samsung_order_reward_label);

		// Puts the reward setting in front of the layout text as a whole percentage. (int)
		// truncates, so a stored 0.25 gives "25" and 0.129 gives "12".
		rewardTextView.setText(Integer.toString((int) (Settings.getDouble(Settings.SAMSUNG_REWARD_AMOUNT, getContext()) * 100)) + rewardTextView.getText());

		CustomFontButton checkoutButton = (CustomFontButton) view.findViewById(R.id.order_checkout_button);
		checkoutButton.setCustomFont(getContext(), "fonts/Montserrat-SemiBold.ttf");
		setupCheckoutButton(checkoutButton);
		setupGooglePay();

		fetchBillingMethods();
		// When nested, cancel removes this fragment from the parent's child manager. Without a
		// parent, the cancel button is hidden below, and hideCart on the host activity is the only
		// way out.
		final Fragment parentFragment = getParentFragment();
		Button cancelButton = (Button) view.findViewById(R.id.order_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (parentFragment != null) {
					parentFragment.getChildFragmentManager().beginTransaction().remove(OrderFragment.this).commit();
				} else {
					getBaseActionBarActivity().hideCart();
				}
			}
		});

		final Button restoreCartButton = view.findViewById(R.id.restore_cart_button);
		restoreCartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreCart();
			}
		});

		if (parentFragment == null) {
			cancelButton.setVisibility(View.GONE);
		}

		// ShippedShield is configured before manageShippedShield sends the current switch state,
		// which is true on a fresh instance.
		ShippedShieldUtils.Companion.configureShippedShield(getActivity().getApplicationContext());
		manageShippedShield(isShippedShieldEnabled);
		giftMessage = new GiftMessageItem();
		hideProgressLoader();
		return view;
	}

	/**
	 * Seeds the cart from the order OrderUpdater already holds, so a non-empty cart shows without
	 * waiting for a fetch. An empty or missing order is left to the fetch or to later updates.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Order order = OrderUpdater.INSTANCE.getOrder();
		if (order != null && order.order_items != null && order.order_items.size() > 0) {
			setOrder(OrderUpdater.INSTANCE.getOrder());
		}
	}

	/**
	 * Keeps the application context for TomoService and TomoSamsung checks. attachedActivity lets
	 * fetchOrderAndRefreshItems refuse to run before attachment. The Braintree token is requested
	 * here, before onCreateView, so setupPaypal must accept a null view.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context.getApplicationContext();
		attachedActivity = getActivity();
		fetchBraintreeToken();
	}

	@Override
	public void onDestroy() {
		OrderUpdater.INSTANCE.deleteObserver(this);
		OrderCompleteUpdater.INSTANCE.deleteObserver(this);
		super.onDestroy();
	}

	/**
	 * Makes sure the action bar is visible and the status bar is white whenever this fragment
	 * becomes active.
	 */
	public void activateFragment() {
		super.activateFragment();
		forceHideActionBar(false);
	}

	/**
	 * Shows or hides the support action bar and, in both cases, draws a white status bar. A
	 * failure, such as a null activity or one that is not an AppCompatActivity, is logged instead
	 * of thrown.
	 */
	private void forceHideActionBar(boolean hide) {
		try {
			ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
			if (actionBar != null) {
				if (hide) {
					actionBar.hide();
				} else {
					actionBar.show();
				}
			}

			Window window = this.getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.WHITE);
		} catch (Exception e) {
			TomoExceptionLogger.INSTANCE.logException(e);
		}
	}

	/**
	 * Posts variationId and extendProtectionPlanId to the cart. On success it refetches the order,
	 * but only while still attached, and clears the plan id so a later add does not send the plan
	 * again. On failure it hides the cart and toasts the server message; any exception there, such
	 * as a detached activity, is logged.
	 */
	private void addOrderToCart() {
		final BaseActionBarActivity baseActionBar = getBaseActionBarActivity();
		TomoService.getInstance().addToCart(new Responder(this.getActivity()) {
			@Override public void success(Object tomoResponse) {
				if (getActivity() != null) {
					startLoading();

					fetchOrderAndRefreshItems(view, container);
				}
				extendProtectionPlanId = "";
			}

			@Override public void failure(String errorMessage) {
				try {
					Log.d("tomo", "addToCart failure");
					baseActionBar.hideCart();
					Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				} catch(Exception exception) {
					TomoExceptionLogger.INSTANCE.logException(exception);
				}
			}
		}, variationId, extendProtectionPlanId);
	}

	/**
	 * Success refetches the order, which reaches setOrder through OrderUpdater; setActiveOrder
	 * hides the restore panel when the restored order is no longer expired. Both outcomes reset
	 * pendingCartRestore, and failure also hides the loader before the default handling runs.
	 */
	private void restoreCart() {
		if (pendingCartRestore) {
			return;
		}
		startLoading();
		pendingCartRestore = true;
		TomoService.getInstance().restoreCart(new Responder(getActivity()) {
			@Override
			public void success(Object tomoResponse) {
				fetchOrderAndRefreshItems(view, container);
				pendingCartRestore = false;
			}

			@Override
			public void failure(String errorMessage) {
				hideProgressLoader();
				pendingCartRestore = false;
				super.failure(errorMessage);
			}
		});
	}

	/**
	 * A null additional_info hides the label; an empty string still shows it.
	 */
	private void displayAdditionalInfo(Order order, View view) {
		if (view == null) {
			return;
		}
		TextView moreInfoTextView = view.findViewById(R.id.additional_order_info);
		if (order.additional_info != null) {
			moreInfoTextView.setText(order.additional_info);
			moreInfoTextView.setVisibility(View.VISIBLE);
		} else {
			moreInfoTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns at once before onAttach has run or without an active session. The fetched order is
	 * not shown here directly: it goes to OrderUpdater, whose notification calls update() and then
	 * setOrder. A response with a null total is treated as no cart and cleared right away.
	 */
	private void fetchOrderAndRefreshItems(View view, ViewGroup container) {
		if (attachedActivity == null
			|| !SessionManager.Companion.hasActiveSession(getContext())) {
			return;
		}
		TomoService.getInstance().fetchOrder(new Responder<Order>(this.getActivity()) {
			@Override public void success(Order order) {
				// The callback can return after the view is destroyed, and the result is then
				// dropped.
				if (getView() == null) {
					return;
				}
				hideProgressLoader();
				if (order.total == null) {
					setOrder(null);
					return;
				}
				View samsungRewardsSlug = view.findViewById(R.id.samsung_loyalty_cart_slug);
				samsungRewardsSlug.setVisibility(TomoSamsung.samsungLoyaltySlugVisibility(order, mContext));
				samsungRewardsSlug.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						showRewardCreditInfo(v);
					}
				});
				OrderUpdater.INSTANCE.updateOrder(order);
			}

			// A failed fetch clears the display to the empty cart row.
			@Override public void failure(String errorMessage) {
				finishLoading();
				setOrder(null);
			}
		}, true);
	}

	/**
	 * Runs on create and on every resume. It records whether the user has any billing methods,
	 * which later decides between first-time checkout and adding a billing method for a PayPal
	 * nonce.
	 */
	private void fetchBillingMethods() {
		TomoService.getInstance().fetchBillingMethods(new Responder<BillingMethodsWrapper>(this.getActivity()) {
			@Override
			public void success(BillingMethodsWrapper billingMethodsWrapper) {
				billingMethodsEmpty = billingMethodsWrapper.billing_methods == null || billingMethodsWrapper.billing_methods.isEmpty();

				if (billingMethodsWrapper.billing_methods != null) {
					for (BillingMethod billingMethod : billingMethodsWrapper.billing_methods) {
						if (billingMethod.processor.equals("paypal")) {
							paypalBillingMethod = billingMethod;
						}
					}
				}
			}
		});
	}

	/**
	 * Entry point for every new order. It stores the order and asks ShippedShield for a fee on the
	 * new total. An expired order with at least one item, for example two, shows the restore
	 * panel. Null, unexpired or itemless orders go to the active list.
	 */
	private void setOrder(Order order) {
		this.order = order;
		updateShippedShieldValue(fee);
		if (order == null || !order.expired() || order.order_items.size() <= 0) {
			setActiveOrder(order);
		} else {
			setExpiredOrder(order);
		}
	}

	/**
	 * Syncs the expiration alarm, hides the restore panel and shows a single progress row before
	 * posting the real fill to the UI thread. The posted step checks the order field through
	 * cartEmpty() rather than the argument. A present, non-empty order is rebuilt by refreshOrder
	 * and starts the countdown; anything else shows the empty row with savings hidden.
	 */
	private void setActiveOrder(Order order) {
		setOrderExpiration(order);
		View restoreCartView = view.findViewById(R.id.restore_cart_view);
		restoreCartView.setVisibility(View.GONE);

		final ListView listView = (ListView) view.findViewById(R.id.order_listview);
		refreshGooglePay();
		refreshSamsungPay(getView());
		final List<HeaderListAdapter.Item> items = new ArrayList<HeaderListAdapter.Item>();
		items.add(new ProgressListItem(listView));
		final HeaderListAdapter adapter = new HeaderListAdapter(attachedActivity, 0, items);
		listView.setAdapter(adapter);

		final Order activeOrder = order;
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startLoading();

					if (activeOrder != null && !cartEmpty()) {
						refreshOrder();
						displayAdditionalInfo(activeOrder, view);
						scheduleExpireTextUpdateTimer(getView());
					} else {
						items.clear();
						items.add(new EmptyItem());
						adapter.notifyDataSetChanged();
						final View view = getView();
						if (view != null) {
							updateSavings(view, "0", View.GONE);
							setupHeader(view);
						}
					}
				}
			});
		}
	}

	/**
	 * Leaves the active list in place and overlays the restore panel with the expired items; the
	 * restore button then calls restoreCart. Without a context the method does nothing.
	 */
	private void setExpiredOrder(Order order) {
		if (getContext() == null) {
			return;
		}
		View restoreCartView = view.findViewById(R.id.restore_cart_view);
		RecyclerView restoreCartItemsListView = (RecyclerView) view.findViewById(R.id.restore_cart_items_list_view);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
		restoreCartItemsListView.setHasFixedSize(true);
		restoreCartItemsListView.setLayoutManager(layoutManager);
		restoreCartItemsListView.setAdapter(new ExpiredOrderItemsAdapter(order.order_items));
		restoreCartView.setVisibility(View.VISIBLE);
	}

	/**
	 * Passes expires_at to the alarm only for an order with an expiry and at least one item; every
	 * other case clears the alarm with null.
	 */
	private void setOrderExpiration(Order order) {
		if (order == null || order.expires_at == null || order.order_items == null || order.order_items.size() == 0) {
			CartExpirationAlarm.INSTANCE.setOrderExpiration(null);
		} else {
			CartExpirationAlarm.INSTANCE.setOrderExpiration(order.expires_at);
		}
	}

	private Boolean cartEmpty() {
		return (order == null || order.order_items == null || order.order_items.size() == 0);
	}

	private void toastExpired() {
		Toast.makeText(getActivity().getApplicationContext(), "Your cart has expired!",
			Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		isSafeToAddFragment = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		isSafeToAddFragment = true;
		fetchBillingMethods();
	}

	/**
	 * Stops the loading indicator so it does not stay up while the fragment is paused.
	 */
	@Override
	public void onPause() {
		finishLoading();
		super.onPause();
	}

	/**
	 * Taps on an empty cart are ignored. For an expired order it refetches first and, on success,
	 * continues to startCheckout without storing the returned order here. A failed fetch clears
	 * the cart and toasts that the order expired.
	 */
	private void setupCheckoutButton(final Button checkoutButton) {
		checkoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (order == null || order.order_items == null || order.order_items.size() == 0) {
					return;
				}
				if (order.expired()) {
					startLoading();
					TomoService.getInstance().fetchOrder(new Responder<Order>(getActivity()) {
						@Override public void success(Order order) {
							finishLoading();
							startCheckout();
						}

						@Override public void failure(String errorMessage) {
							finishLoading();
							setOrder(null);
							Toast.makeText(getActivity().getApplicationContext(), "Your order has expired!",
								Toast.LENGTH_LONG).show();
						}
					}, true);
				} else {
					startCheckout();
				}
			}
		});
	}

	/**
	 * Builds a production Wallet client and wires the button to request payment data for
	 * order.item_total. AutoResolveHelper delivers the result to the host activity under request
	 * code 53. The readiness check then shows or hides the button.
	 */
	private void setupGooglePay() {
		Wallet.WalletOptions options = new Wallet.WalletOptions.Builder()
			.setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
			.build();
		paymentsClient = Wallet.getPaymentsClient(getContext(), options);
		view.findViewById(R.id.googlepay_button).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				if (cartEmpty()) {
					Toast.makeText(getContext(), "Your cart is empty!", Toast.LENGTH_SHORT).show();
				} else {
					try {
						AutoResolveHelper.resolveTask(
							paymentsClient.loadPaymentData(GooglePayManager.createPaymentDataRequest(order.item_total, false)),
							getActivity(),
							53);
					} catch (JSONException e) {
						// A failure while building the payment request aborts with a toast instead
						// of starting the Wallet flow.
						e.printStackTrace();
						Toast.makeText(getContext(), "Google Pay checkout failed.", Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
		isReadyToGooglePay();
	}

	/**
	 * If the token cannot be fetched, the PayPal button is hidden, provided the view already
	 * exists.
	 */
	private void fetchBraintreeToken() {
		TomoService.getInstance().fetchBraintreeClientToken(new Responder<Token>(getActivity()) {
			@Override public void success(Token response) {
				setupPaypal(response.getToken());
			}

			@Override public void failure(String errorMessage) {
				super.failure(errorMessage);
				if (view == null) return;
				view.findViewById(R.id.paypal_button).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The click listener is attached only when the view exists. The token is stored either way, so
	 * startPaypalCheckout can retry creating the Braintree fragment.
	 */
	private void setupPaypal(String token) {
		if (view != null) {
			view.findViewById(R.id.paypal_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoading();
					startPaypalCheckout();
				}
			});
		}
		braintreeToken = token;
		initializeBraintreeFragment(braintreeToken);
	}

	/**
	 * Creates the Braintree fragment for this fragment with the token. An invalid argument or
	 * illegal state is logged, hides the PayPal button and returns false.
	 */
	private boolean initializeBraintreeFragment(String token) {
		try {
			braintreeFragment = BraintreeFragment.newInstance(this, token);
			return true;
		} catch (InvalidArgumentException | IllegalStateException exception) {
			TomoExceptionLogger.INSTANCE.logException(exception);
			if (view != null) {
				view.findViewById(R.id.paypal_button).setVisibility(View.GONE);
			}
			return false;
		}
	}

	/**
	 * Checks run in a fixed order: Braintree must be available, the cart must not be empty, and an
	 * already set PayPal processor goes straight to checkout. A saved PayPal method that is the
	 * default also checks out at once. A saved one that is not the default is made the default,
	 * and checkoutPending resumes checkout afterwards. With no saved PayPal method, a new billing
	 * agreement is requested.
	 */
	private void startPaypalCheckout() {
		if (braintreeFragment == null && !initializeBraintreeFragment(braintreeToken)) {
			showPayPalFailedAlert();
			return;
		}

		if (cartEmpty()) {
			finishLoading();
			Toast.makeText(getContext(), "Your cart is empty!", Toast.LENGTH_SHORT).show();
		} else if (paypalProcessorSet) {
			startCheckout();
		} else if (paypalBillingMethod != null) {
			if (paypalBillingMethod.defaultMethod) {
				startCheckout();
			} else {
				checkoutPending = true;
				setDefaultBillingMethod(paypalBillingMethod);
			}
		} else {
			fetchPayPalNonce();
		}
	}

	/**
	 * Registers an error listener and a nonce listener on the Braintree fragment, then requests a
	 * billing agreement in US dollars with authorize intent. The nonce is cast to
	 * PayPalAccountNonce and passed to checkoutWithPaypalNonce.
	 */
	private void fetchPayPalNonce() {
		PayPalRequest request = new PayPalRequest()
			.localeCode("US")
			.currencyCode("usd")
			.intent("authorize");

		braintreeFragment.addListener(new BraintreeErrorListener() {
			public void onError(Exception error) {
				finishLoading();
				TomoExceptionLogger.INSTANCE.logException(error);
				showPayPalFailedAlert();
			}
		});

		braintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
			public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
				startLoading();
				PayPalAccountNonce payPalAccountNonce = (PayPalAccountNonce) paymentMethodNonce;
				checkoutWithPaypalNonce(payPalAccountNonce);
			}
		});

		PayPal.requestBillingAgreement(braintreeFragment, request);
	}

	/**
	 * billingMethodsEmpty, set by the last billing fetch, chooses between the first-time route and
	 * adding PayPal next to existing methods.
	 */
	private void checkoutWithPaypalNonce(PayPalAccountNonce payPalAccountNonce) {
		if (billingMethodsEmpty) {
			firstTimeCheckoutWithPaypal(payPalAccountNonce);
		} else {
			addPaypalBillingMethod(payPalAccountNonce);
		}
	}

	/**
	 * Sends customer details built from the nonce. Success marks PayPal as the processor and
	 * checks out; failure shows the PayPal alert.
	 */
	private void firstTimeCheckoutWithPaypal(PayPalAccountNonce payPalAccountNonce) {
		JSONObject params = PayPalParamsBuilder.Companion.customerParamsFromBraintreeNonce(payPalAccountNonce);

		TomoService.getInstance().submitFirstTimeCheckoutInformation(params.toString(), new Responder<Order>(getActivity()) {
			@Override public void success(Order response) {
				paypalProcessorSet = true;
				finishLoading();
				startCheckout();
			}

			@Override public void failure(String errorMessage) {
				finishLoading();
				showPayPalFailedAlert();
			}
		});
	}

	/**
	 * Adds the cart and payment_method keys to the nonce params. If they cannot be added, nothing
	 * is sent and the PayPal alert is shown.
	 */
	private void addPaypalBillingMethod(PayPalAccountNonce payPalAccountNonce) {
		JSONObject params = PayPalParamsBuilder.Companion.paramsFromBraintreeNonce(payPalAccountNonce);
		try {
			params.put("cart", "true");
			params.put("payment_method", "paypal");
		} catch (JSONException e) {
			e.printStackTrace();
			showPayPalFailedAlert();
			return;
		}

		TomoService.getInstance().addBillingMethod(params.toString(), new Responder<TomoResponse>(getActivity()) {
			@Override public void success(TomoResponse response) {
				paypalProcessorSet = true;
				finishLoading();
				startCheckout();
			}

			@Override public void failure(String errorMessage) {
				finishLoading();
				showPayPalFailedAlert();
			}
		});
	}

	private void showPayPalFailedAlert() {
		Toast.makeText(getContext(), "Unable to checkout with PayPal.  Please proceed to normal checkout!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only a successful change marks PayPal as the processor. On failure the Responder's default
	 * handling runs and checkoutPending stays set.
	 */
	private void setDefaultBillingMethod(BillingMethod paypalBillingMethod) {
		TomoService.getInstance().changeBillingMethod(paypalBillingMethod, new Responder<Order>(this.getActivity()) {
			@Override public void success(Order order) {
				paypalProcessorSet = true;
				if (checkoutPending) {
					startCheckout();
				}
			}
		});
	}

	/**
	 * Skipped without a client or when TomoService.isSamsung() is true, so in those cases the
	 * button keeps its layout visibility. Otherwise the asynchronous check for card and tokenized
	 * card payments shows or hides the button; an ApiException leaves it unchanged.
	 */
	private void isReadyToGooglePay() {
		if (paymentsClient == null || TomoService.isSamsung()) return;
		IsReadyToPayRequest isReadyToPayRequest = IsReadyToPayRequest.newBuilder()
			.addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
			.addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD)
			.build();

		Task<Boolean> task = paymentsClient.isReadyToPay(isReadyToPayRequest);
		task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
			@Override public void onComplete(Task<Boolean> task) {
				try {
					boolean result = task.getResult(ApiException.class);
					if (result == true) {
						view.findViewById(R.id.googlepay_button).setVisibility(View.VISIBLE);
					} else {
						view.findViewById(R.id.googlepay_button).setVisibility(View.GONE);
					}
				} catch (ApiException exception) {
					exception.getLocalizedMessage();
				}
			}
		});
	}

	/**
	 * Pops the activity back stack and then picks the next screen. A non-null processor_id opens
	 * OrderReviewActivity, and a null one opens OrderFirstTimeAddressActivity. For example, a null
	 * processor_id after PayPal was just added becomes "" and leads to review. A nested fragment
	 * is then removed from its parent.
	 */
	private void startCheckout() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		if (fragmentManager != null) {
			fragmentManager.popBackStack();
		}

		if (paypalProcessorSet) {
			order.processor_id = "";
		}
		if (order.processor_id != null) {
			startActivity(new Intent(getActivity(), OrderReviewActivity.class));
		} else {
			startActivity(new Intent(getActivity(), OrderFirstTimeAddressActivity.class));
		}

		Fragment parentFragment = getParentFragment();
		if (parentFragment != null) {
			parentFragment.getChildFragmentManager().beginTransaction().remove(this).commit();
		}
	}

	// Get the list of order items
	private List<HeaderListAdapter.Item> orderItemItems() {
		// Builds the rows: one OrderItemItem per order item, then the shared gift message row and
		// a new ShippedShieldItem for the order total.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startLoading();
			}
		});
		List<HeaderListAdapter.Item> orderItemItems = new ArrayList<>();

		try {
			for (OrderItem orderItem : order.order_items) {
				orderItemItems.add(new OrderItemItem(orderItem));
			}

			// The list starts empty and only order rows are added before this point, so the gift
			// message and ShippedShield rows each end up exactly once, after the items.
			boolean isGiftMessagePresent = false;
			for (HeaderListAdapter.Item item : orderItemItems) {
				if (item instanceof GiftMessageItem) {
					isGiftMessagePresent = true;
					break;
				}
			}

			if (!isGiftMessagePresent) {
				orderItemItems.add(giftMessage);
			}

			boolean isShippedShieldPresent = false;
			for (HeaderListAdapter.Item item : orderItemItems) {
				if (item instanceof ShippedShieldItem) {
					isShippedShieldPresent = true;
					break;
				}
			}

			if (!isShippedShieldPresent) {
				orderItemItems.add(new ShippedShieldItem(order.total));
			}

		} catch (Exception exception) {
			TomoExceptionLogger.INSTANCE.logException(exception);
		}
		return orderItemItems;
	}

	/**
	 * item_total is parsed as a float and shown with two decimals, so "12.5" becomes "$12.50".
	 */
	private void setupHeader(View view) {
		if (order == null || view == null) {
			return;
		}

		TextView orderExpiresInTextView = (TextView) view.findViewById(R.id.order_expires_in_textview);
		orderExpiresInTextView.setText(order.getExpiresAt());

		TextView orderSubtotalTextView = (TextView) view.findViewById(R.id.order_subtotal_textview);
		orderSubtotalTextView.setText(String.format("$%.2f", Float.valueOf(order.item_total)));
	}

	/**
	 * Ticks the expiry label once a second by posting itself again on the label. When the order
	 * has no items, or getExpiresAt returns null or empty, it stops posting and calls setOrder
	 * with the current order; an expired cart with items then switches to the restore panel.
	 */
	private void scheduleExpireTextUpdateTimer(View view) {
		if (view == null) {
			return;
		}

		final TextView orderExpiresInTextView = (TextView) view.findViewById(R.id.order_expires_in_textview);
		final Runnable refreshTimeRunnable = new Runnable() {
			@Override
			public void run() {
				String newExpires = null;
				if (order != null && order.order_items != null && order.order_items.size() > 0) {
					newExpires = order.getExpiresAt();
				}
				if (newExpires == null || newExpires.isEmpty()) {
					setOrder(order);
				} else {
					if (newExpires == null) {
						newExpires = "00:00";
					}
					orderExpiresInTextView.setText(newExpires);
					orderExpiresInTextView.postDelayed(this, 1000);
				}
			}
		};
		orderExpiresInTextView.postDelayed(refreshTimeRunnable, 1000);
		orderExpiresInTextView.post(refreshTimeRunnable);
		refreshTimeRunnable.run();
	}

	/**
	 * An order from OrderUpdater replaces the displayed order, and any notification from
	 * OrderCompleteUpdater clears the cart.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if (o == OrderUpdater.INSTANCE) {
			Order order = (Order) arg;

			setOrder(order);
		} else if (o == OrderCompleteUpdater.INSTANCE) {
			setOrder(null);
		}
	}

	private BaseActionBarActivity getBaseActionBarActivity() {
		return (BaseActionBarActivity) getActivity();
	}

	/**
	 * Sends the switch state to the server. Errors in the call or its failure callback are
	 * recorded in Crashlytics rather than shown.
	 */
	private void manageShippedShield(boolean checked) {
		try {
			Log.d("SHIPPED SHIELD", "Widget response $map");
			TomoService.getInstance().manageShippedShield(checked, new Responder(getActivity()) {
				@Override
				public void success(Object response) {}

				@Override
				public void failure(String s) {
					super.failure(s);
					FirebaseCrashlytics.getInstance().log(Objects.requireNonNull(s));
				}
			});
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			FirebaseCrashlytics.getInstance().log(Objects.requireNonNull(e.getMessage()));
		}
	}

	/**
	 * Asks ShippedShield for the fee on order.total and writes it in dollars with two decimals, so
	 * a fee of 1.5 shows "$1.50". If formatting fails the raw fee is shown, and a failed quote
	 * shows "$0.00". A total that does not parse is recorded. Both callbacks hide the progress
	 * loader.
	 */
	private void updateShippedShieldValue(TextView fee) {
		try {
			if (order != null && order.total != null) {
				final DecimalFormat df = new DecimalFormat("0.00");
				ShippedShield shippedShield = new ShippedShield();
				BigDecimal orderTotal = new BigDecimal(order.total);
				shippedShield.getShieldFee(orderTotal, new ShippedShield.Listener<ShieldOffer>() {
					@Override
					public void onSuccess(ShieldOffer shieldOffer) {
						if (fee != null) {
							try {
								String formattedFee = df.format(new BigDecimal(shieldOffer.getShieldFee().toString()));
								fee.setText("$" + formattedFee);
							} catch (Exception e) {
								FirebaseCrashlytics.getInstance().recordException(e);
								FirebaseCrashlytics.getInstance().log(Objects.requireNonNull(e.getMessage()));
								fee.setText("$" + shieldOffer.getShieldFee());
							}
						}

						hideProgressLoader();
					}

					@Override
					public void onFailed(ShieldException e) {
						FirebaseCrashlytics.getInstance().recordException(e);
						FirebaseCrashlytics.getInstance().log(Objects.requireNonNull(e.getLocalizedMessage()));

						if (fee != null) {
							fee.setText("$0.00");
						}

						hideProgressLoader();
					}
				});
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * List row for the ShippedShield option. Each bind points the shared fee field at this row's
	 * label, wires the switch again, and sets the switch from isShippedShieldEnabled before
	 * requesting a fresh fee. The constructor stores the order total in value.
	 */
	class ShippedShieldItem extends HeaderListAdapter.SecondaryListItem {
		private final String value;

		public ShippedShieldItem(String value) {
			this.value = value;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			try {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.order_shipped_shield, null);
				}

				if (convertView != null) {
					SwitchCompat shieldSwitch = convertView.findViewById(R.id.shield_switch);
					TextView shippedShieldTitle = convertView.findViewById(R.id.shipped_shield);
					TextView shippedShieldLearnMore = convertView.findViewById(R.id.learn_more);
					fee = convertView.findViewById(R.id.fee);
					TextView info = convertView.findViewById(R.id.shipped_shield_info);

					if (shieldSwitch != null) {
						// Returns false so the touch still toggles the switch; it only marks the
						// next checked change as touch-driven.
						shieldSwitch.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								isTouched = true;
								return false;
							}
						});

						shieldSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

								showProgressLoader();
								isShippedShieldEnabled = isChecked;
								// A change without a preceding touch, other than the first one,
								// only updates isShippedShieldEnabled and shows the loader.
								// Turning the switch on requests a new fee, and turning it off
								// shows "$0.00" at once.
								if (isTouched) {
									isTouched = false;

									if (isChecked) {
										updateShippedShieldValue(fee);
									} else {
										if (fee != null) {
											fee.setText("$0.00");
										}

										hideProgressLoader();
									}

									manageShippedShield(isChecked);
								}
							}
						});
					}

					if (shippedShieldTitle != null)
						shippedShieldTitle.setText(R.string.shipped_shield_title);

					if (shippedShieldLearnMore != null) {
						SpannableString spannableString = new SpannableString("Learn More");
						UnderlineSpan underlineSpan = new UnderlineSpan();
						// The span covers 10 characters, which is the whole of "Learn More".
						spannableString.setSpan(underlineSpan, 0, 10, 0);
						shippedShieldLearnMore.setText(spannableString);

						shippedShieldLearnMore.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								LearnMoreDialog.Companion.show(attachedActivity);
							}
						});
					}
					if (info != null) info.setText(R.string.shipped_shield_info);

					// Runs after the listener is attached, so a state that differs from the
					// current one fires onCheckedChanged.
					shieldSwitch.setChecked(isShippedShieldEnabled);
					updateShippedShieldValue(fee);
				}
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				FirebaseCrashlytics.getInstance().log(Objects.requireNonNull(ex.getMessage()));
			}

			return convertView;
		}
	}

	/**
	 * Shows a non-empty gift message and labels the button EDIT. The button opens
	 * GiftMessageActivity with the current message under request code 0; onActivityResult then
	 * picks up any order returned under ORDER_EXTRA_KEY.
	 */
	class GiftMessageItem extends HeaderListAdapter.SecondaryListItem {
		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.order_gift_message, null);
			}

			TextView giftMessageText = (TextView) convertView.findViewById(R.id.order_gift_message_textview);
			if (giftMessageText != null) {
				if (order.gift_message != null && order.gift_message.length() > 0) {
					giftMessageText.setVisibility(View.VISIBLE);
					giftMessageText.setText(order.gift_message);
				} else {
					giftMessageText.setVisibility(View.GONE);
				}
			}

			Button addButton = (Button) convertView.findViewById(R.id.order_gift_message_add_button);
			if (addButton != null && order.gift_message != null && order.gift_message.length() > 0) {
				addButton.setText("EDIT");
			}
			if (addButton != null) addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity().getApplicationContext(), GiftMessageActivity.class);
					intent.putExtra(GIFT_MESSAGE_EXTRA_KEY, order.gift_message);
					startActivityForResult(intent, 0);
				}
			});

			return convertView;
		}
	}

	/**
	 * Binds one order item: name in upper case, quantity, photo loaded with Glide, price with two
	 * decimals, shipping timeframe, a remove button and a quantity stepper.
	 */
	class OrderItemItem extends HeaderListAdapter.ListItem {
		private final OrderItem orderItem;

		public OrderItemItem(OrderItem orderItem) {
			this.orderItem = orderItem;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			// Loading shows while the row binds and is hidden by the delayed post one second
			// later.
			startLoading();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.order_item, parent, false);
			}

			TextView nameTextView = (TextView) convertView.findViewById(R.id.order_item_name);
			nameTextView.setText(orderItem.name.toUpperCase());

			TextView quantityTextView = (TextView) convertView.findViewById(R.id.order_item_quantity);
			String qtyText = "Qty: " + String.valueOf(orderItem.quantity);
			quantityTextView.setText(qtyText);

			ImageView itemImageView = (ImageView) convertView.findViewById(R.id.order_item_imageview);
			itemImageView.setTag(orderItem.photo);
			Glide.with(convertView).load(orderItem.photo)
				.transition(DrawableTransitionOptions.withCrossFade())
				.into(itemImageView);

			TextView priceTextView = (TextView) convertView.findViewById(R.id.order_item_price);
			priceTextView.setText(String.format("$%.2f", Float.valueOf(orderItem.price)));

			TextView shippingInfoTextView = (TextView) convertView.findViewById(R.id.order_item_shipping_info_textview);
			shippingInfoTextView.setText(orderItem.getShippingTimeframe());

			Button itemRemoveButton = (Button) convertView.findViewById(R.id.order_item_remove_button);
			itemRemoveButton.setTag(orderItem);
			itemRemoveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					removeOrderItem(orderItem);
				}
			});

			NumericStepper stepper = (NumericStepper) convertView.findViewById(R.id.order_item_numeric_stepper);
			// minValue is set before the current quantity is applied.
			stepper.minValue = 1;
			stepper.setCurrentValue(orderItem.quantity);
			stepper.setClickHandler(new NumericStepper.ClickHandler() {
				// Each step changes the quantity on the server and passes the returned order to
				// OrderUpdater. Success and failure both refetch, so the list matches the server
				// either way.
				@Override public void increment() {
					startLoading();
					TomoService.getInstance().incrementOrderItemQuantity(orderItem, new Responder<Order>(OrderFragment.this.getActivity()) {
						@Override public void success(Order order) {
							OrderUpdater.INSTANCE.updateOrder(order);
							fetchOrderAndRefreshItems(view,container);
							finishLoading();
						}
						@Override public void failure(String errorMessage) {
							super.failure(errorMessage);
							fetchOrderAndRefreshItems(view,container);
							finishLoading();
						}
					});
				}

				@Override public void decrement() {
					startLoading();
					TomoService.getInstance().decrementOrderItemQuantity(orderItem, new Responder<Order>(OrderFragment.this.getActivity()) {
						@Override public void success(Order order) {
							OrderUpdater.INSTANCE.updateOrder(order);
							fetchOrderAndRefreshItems(view,container);
							finishLoading();
						}
						@Override public void failure(String errorMessage) {
							super.failure(errorMessage);
							fetchOrderAndRefreshItems(view,container);
							finishLoading();
						}
					});
				}
			});

			convertView.postDelayed(new Runnable() {
				@Override
				public void run() {
					finishLoading();
				}
			}, 1000);

			return convertView;
		}
	}

	/**
	 * The response is cast to Order and passed to OrderUpdater, then the order is fetched again.
	 */
	public void removeOrderItem(OrderItem orderItem) {
		startLoading();
		TomoService.getInstance().removeOrderItem(orderItem, new Responder(this.getActivity()) {
			@Override
			public void success(Object tomoResponse) {
				finishLoading();
				Order order = (Order) tomoResponse;
				OrderUpdater.INSTANCE.updateOrder(order);
				fetchOrderAndRefreshItems(view, container);
			}

			@Override
			public void failure(String errorMessage) {
				super.failure(errorMessage);
				finishLoading();
			}
		});
	}

	/**
	 * Rebuilds the list from the order field. It reuses the current adapter's item list when one
	 * exists, and otherwise sets a new adapter. An order without items shows the empty row with
	 * savings hidden.
	 */
	private void refreshOrder() {
		View view = getView();
		if (view == null) {
			return;
		}

		refreshGooglePay();
		refreshSamsungPay(view);
		ListView listView = (ListView) view.findViewById(R.id.order_listview);
		if (order.order_items != null && order.order_items.size() > 0) {
			if (listView.getAdapter() != null) {
				final HeaderListAdapter adapter = (HeaderListAdapter) listView.getAdapter();
				adapter.getItems().clear();
				adapter.getItems().addAll(orderItemItems());
				adapter.notifyDataSetChanged();
			} else {
				listView.setAdapter(new HeaderListAdapter(getActivity().getApplicationContext(), 0, orderItemItems()));
			}
			updateSavings(view, order.savings_total, View.VISIBLE);
		} else {
			List<HeaderListAdapter.Item> items = new ArrayList<>();
			items.add(new EmptyItem());
			listView.setAdapter(new HeaderListAdapter(getActivity().getApplicationContext(), 0, items));
			updateSavings(view, order.savings_total, View.GONE);
		}
		setupHeader(view);
	}

	/**
	 * Parses amount as a float. A positive value shows "You're saving $X.XX!" with the requested
	 * visibility, so "3.5" gives "You're saving $3.50!". Zero or a negative value forces GONE, and
	 * a null or unparsable amount also hides the label.
	 */
	public void updateSavings(View view, String amount, int visibility) {
		TextView savingsText = (TextView) view.findViewById(R.id.cart_savings_label);
		try {
			Float savingsAmount = Float.valueOf(amount);
			if (savingsText != null) {
				if (savingsAmount > 0) {
					savingsText.setText("You're saving $" + new DecimalFormat("0.00").format(savingsAmount) + "!");
				} else {
					visibility = View.GONE;
				}
				savingsText.setVisibility(visibility);
			}
		} catch (Exception exception) {
			if (savingsText != null) {
				savingsText.setVisibility(View.GONE);
			}
		}
	}

	public void showRewardCreditInfo(View view) {
		TomoService.getInstance().showRewardCreditAlert(getActivity());
	}

	public void refreshGooglePay() {
		isReadyToGooglePay();
	}

	/**
	 * Shows and wires pay_button only when TomoService reports it enabled. A tap checks for an
	 * empty or expired cart, then runs the TomoSamsung checkout. Success hides the cart, stores
	 * the returned order and opens OrderCompleteActivity with it. A NullPointerException during
	 * the flow ends loading with a toast.
	 */
	public void refreshSamsungPay(View view) {
		if (TomoService.getInstance().samsungPayEnabled(mContext) && view != null) {
			ImageButton samsungPayButton = (ImageButton) view.findViewById(R.id.pay_button);
			if (samsungPayButton != null) {
				samsungPayButton.setVisibility(View.VISIBLE);
				samsungPayButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (cartEmpty()) {
								Toast.makeText(getContext(), "Your cart is empty!", Toast.LENGTH_SHORT).show();
								return;
							}
							if (order.expired()) {
								toastExpired();
								return;
							}

							new TomoSamsung(getContext(), getActivity()).checkout(order, new Responder<Order>(getActivity()) {
								@Override public void success(Order response) {
									getBaseActionBarActivity().hideCart();
									order = response;
									Intent intent = new Intent(getActivity(), OrderCompleteActivity.class);
									intent.putExtra(OrderFragment.ORDER_EXTRA_KEY, (Parcelable) order);
									startActivity(intent);
									finishLoading();
								}

								@Override
								public void failure(String errorMessage) {
									finishLoading();
									// Failure messages of five characters or fewer are not
									// toasted; only the fixed log line is written.
									if (errorMessage.length() > 5) {
										Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
									}
									Log.d("samsung_pay", "placeSamsungPayOrder failed");
								}
							}, new Runnable() {
								@Override public void run() {
									finishLoading();
								}
							}, new Runnable() {
								@Override public void run() {
									finishLoading();
								}
							});
						} catch (NullPointerException npe) {
							finishLoading();
							Toast.makeText(getContext(), "SamsungPay checkout failed.", Toast.LENGTH_SHORT).show();
							npe.printStackTrace();
						}
					}
				});
			}
		}
	}

	/**
	 * Any result carrying ORDER_EXTRA_KEY, such as one from GiftMessageActivity, replaces the
	 * order and rebuilds the list and header directly, without going through setOrder. Request
	 * 2003 is the login started in onCreateView: OK with a stored email adds the item, and cancel
	 * hides the cart.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && data.hasExtra(ORDER_EXTRA_KEY)) {
			order = data.getParcelableExtra(ORDER_EXTRA_KEY);
			final View view = getView();
			if (view != null) {
				ListView listView = (ListView) view.findViewById(R.id.order_listview);
				listView.setAdapter(new HeaderListAdapter(getActivity().getApplicationContext(), 0, orderItemItems()));
				setupHeader(view);
			}
		}

		if (requestCode == 2003) {
			if (resultCode == Activity.RESULT_OK) {
				if (SharedPreferencesUtils.getEmail(getContext()) != null) {
					Handler mHandler = new Handler();
					// Posting defers the add until this callback has returned.
					mHandler.post(new Runnable() {
						@Override public void run() {
							addOrderToCart();
						}
					});
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Handler mHandler = new Handler();
				mHandler.post(new Runnable() {
					@Override public void run() {
						getBaseActionBarActivity().hideCart();
					}
				});
			}
		}
	}

	/**
	 * Header row shown for an empty cart. Its minimum height is set to the list height so the
	 * message fills the list area.
	 */
	class EmptyItem extends HeaderListAdapter.HeaderItem {
		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.empty_item, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.empty_item_textview);
			textView.setText("Keep exploring: your cart is empty!");

			if (OrderFragment.this.getView() != null) {
				convertView.setMinimumHeight(OrderFragment.this.getView().findViewById(R.id.order_listview).getHeight());
			}

			return convertView;
		}
	}
}
