/*
 * Base activity that sets up the logo action bar, an options menu whose cart item can show a count
 * badge, and a cart overlay shown as an OrderFragment above the content. Cart show, hide and
 * toggle requests are queued while isSafeToShowCart is false, which lasts from onSaveInstanceState
 * until onPostResume, and are replayed in order afterwards. It also builds share intents with a
 * cached image file, sends results from the login, Google Wallet and Google Pay flows on to their
 * next screens, and offers a blocking loader fragment. Subclasses pick their menu by overriding
 * getMenuId.
 */
package com.obtetix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.WalletConstants;
import com.obtetix.checkout.GooglePayReviewActivity;
import com.obtetix.checkout.GoogleWalletReviewActivity;
import com.obtetix.checkout.OrderFragment;
import com.obtetix.login.LoginActivity;
import com.obtetix.model.AccountDetails;
import com.obtetix.model.CartToken;
import com.obtetix.model.Shareable;
import com.obtetix.util.Responder;
import com.obtetix.util.SharedPreferencesUtils;
import com.obtetix.util.TomoExceptionLogger;
import com.obtetix.util.TomoService;
import com.obtetix.util.network.NetworkTask;
import com.obtetix.util.network.UpdateCartCountListener;
import com.obtetix.util.riskified.RiskifiedUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public abstract class BaseActionBarActivity extends AppCompatActivity implements UpdateCartCountListener {

    /**
     * Extra key under which the masked wallet is handed to GoogleWalletReviewActivity.
     */
    public static final String MASKED_WALLET_KEY = "MASKED_WALLET_KEY";
    private static final String SHARE_DIRECTORY = "sharedImages";

    private static final String SMS_BODY = "sms_body";

    /**
     * A result with this request code only causes the cached share images to be cleared.
     */
    private static final int SHARE_REQUEST_CODE = 4474;

    /**
     * Commands stored in cartCommandQueue; processCartCommand maps each one back to its public
     * method.
     */
    private static final int HIDE_CART_CODE = 0;
    private static final int SHOW_CART_CODE = 1;
    private static final int TOGGLE_CART_CODE = 2;

    /**
     * Set in onCreateOptionsMenu, and null until the menu is inflated or when the menu has no
     * menu_cart item, so every use checks it first.
     */
    private MenuItem mCartItem;
    private GoogleApiClient mGoogleApiClient = null;

    /**
     * False between onSaveInstanceState and onPostResume, when fragment commits could lose state;
     * cart calls made then are queued instead of run.
     */
    private boolean isSafeToShowCart = true;
    private boolean shouldShowCartOnResume = false;

    /**
     * FIFO of pending cart commands, drained by processAllCartCommands.
     */
    private Queue<Integer> cartCommandQueue = new LinkedList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar can return null, for example under a theme without an action bar;
        // the exception is logged and the activity carries on.
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.logo);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            TomoExceptionLogger.INSTANCE.logException(e);
        }
        // Undone in onDestroy; until then NetworkTask can call updateCartCount when the cart
        // changes.
        NetworkTask.addUpdateCartCountListener(this);
        
        RiskifiedUtils.setRiskifiedApplication(getApplication());
    }

    @Override
    public void updateCartCount() {
        // Rebuilds the menu so that onCreateOptionsMenu redraws the badge from
        // NetworkTask.cachedCartCount.
        supportInvalidateOptionsMenu();
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        // -1, the getMenuId default, means the subclass has no menu, and returning false then
        // shows none.
        int id = getMenuId();
        if (id != -1) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(id, menu);
            mCartItem = menu.findItem(R.id.menu_cart);
            // The cart item is visible only to a logged-in user, meaning one with a stored email.
            setCartItemVisibility(SharedPreferencesUtils.getEmail(this) != null);
            // With a count of 0 the inflated icon stays; a count of 3 replaces it with a
            // CartDrawable that draws "3" in a badge.
            if (mCartItem != null && NetworkTask.cachedCartCount > 0) {
                mCartItem.setIcon(new CartDrawable(getApplicationContext(), NetworkTask.cachedCartCount));
            }
            return true;
        }

        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow behaves the same as the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_cart:
                toggleCart();
                return true;
        }

        return false;
    }

    public boolean cartShown() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The cart is looked up by its per-class tag, so the presence of that fragment is the only
        // cart state kept.
        Fragment cart = fragmentManager.findFragmentByTag(getCartTag());
        return cart != null;
    }

    public void showCart() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment cart = fragmentManager.findFragmentByTag(getCartTag());
        // Showing does nothing when the cart already exists; a queued command checks this again
        // when it is replayed.
        if (cart == null) {
            if (isSafeToShowCart) {
                _showCart(fragmentManager);
            } else {
                cartCommandQueue.add(SHOW_CART_CODE);
            }
        }
    }

    public boolean loggedIn() {
        return loggedIn(getApplicationContext());
    }

    public boolean loggedIn(Context context) {
        return SharedPreferencesUtils.getEmail(context) != null;
    }

    /**
     * The cart overlays android.R.id.content and goes on the back stack under the same tag, so
     * Back closes it.
     */
    private void _showCart(FragmentManager fragmentManager) {
        OrderFragment cart = new OrderFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(android.R.id.content, cart, getCartTag());
        transaction.addToBackStack(getCartTag());
        // Direct commits here happen only while isSafeToShowCart is true or during a replay from
        // onPostResume.
        transaction.commitAllowingStateLoss();
    }

    public void hideCart() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment cart = fragmentManager.findFragmentByTag(getCartTag());
        if (cart != null) {
            if (isSafeToShowCart) {
                _hideCart(fragmentManager, cart);
            } else {
                cartCommandQueue.add(HIDE_CART_CODE);
            }
        }
    }

    private void _hideCart(FragmentManager fragmentManager, Fragment cart) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Pops the cart's back-stack entry as well as removing the fragment, so Back will not
        // later try to bring it back.
        if (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStack();
        }

        transaction.remove(cart);
        transaction.commit();
    }

    /**
     * Unguarded: callers must check isSafeToShowCart before calling this.
     */
    private void _toggleCart() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment cart = fragmentManager.findFragmentByTag(getCartTag());
        if (cart == null) {
            _showCart(fragmentManager);
        } else {
            _hideCart(fragmentManager, cart);
        }
    }

    public void toggleCart() {
        // Without a stored email the cart is left alone; the login screen opens instead, and its
        // result (request code 2002) toggles the cart afterwards.
        if (SharedPreferencesUtils.getEmail(BaseActionBarActivity.this) != null) {
            if (isSafeToShowCart) {
                _toggleCart();
            } else {
                cartCommandQueue.add(TOGGLE_CART_CODE);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // Extras for LoginActivity asking it to return a result and to skip onboarding.
            intent.putExtra("result_expected", true);
            intent.putExtra("SKIP_ONBOARDING_EXTRA", true);
            startActivityForResult(intent, 2002);
        }
    }

    public void processAllCartCommands() {
        // Each command goes back through its public method, which checks the current state again;
        // a queued SHOW does nothing if the cart exists by then.
        while (cartCommandQueue.peek() != null) {
            int code = cartCommandQueue.poll();
            processCartCommand(code);
        }
    }

    public void processCartCommand(int code) {
        switch (code) {
            case HIDE_CART_CODE:
                hideCart();
                break;
            case SHOW_CART_CODE:
                showCart();
                break;
            case TOGGLE_CART_CODE:
                toggleCart();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here on, fragment commits could lose state, so later cart commands are queued.
        isSafeToShowCart = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Safe again after resume; pending commands replay in the order they were queued.
        isSafeToShowCart = true;
        processAllCartCommands();
    }

    protected void share(final Shareable shareable) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        AccountDetails ad = SharedPreferencesUtils.getAccountDetails(getApplicationContext());

        // The invite token is appended only when it is non-empty: share URL "<url>" with token
        // "abc" gives "<url>?share_invite_token=abc".
        String shareUrlWithOverviewToken = shareable.getShareUrl() + (ad.invite_token.length() > 0 ? "?share_invite_token=" + ad.invite_token : "");
        final String shareText = shareable.getShareText() + "\n" + shareUrlWithOverviewToken;
        // The same text goes into the SMS body, text and email extras, so whichever app is picked
        // finds it.
        shareIntent.putExtra(SMS_BODY, shareText);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.putExtra(Intent.EXTRA_EMAIL, shareText);

        // The chooser opens only once the image load ends, with the image attached on success and
        // as text only on failure.
        Glide.with(this)
                .asBitmap()
                .load(shareable.getShareImageUrl())
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // Null when the file could not be written; the share still goes ahead
                        // without an image.
                        Uri shareImageUri = getUriFromBitmap(resource);
                        if (shareImageUri != null) {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
                        }
                        // The result for SHARE_REQUEST_CODE clears the temporary image files in
                        // onActivityResult.
                        startActivityForResult(Intent.createChooser(shareIntent, "Share"), SHARE_REQUEST_CODE);
                    }
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        startActivityForResult(Intent.createChooser(shareIntent, "Share"), SHARE_REQUEST_CODE);
                    }
                });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("request/result code", String.format("requestCode: %d, resultCode: %d", requestCode, resultCode));


        // Branches are tested in order: a share result first, then any result that carries a
        // Wallet error code is only logged, whatever its request code.
        if (requestCode == SHARE_REQUEST_CODE) {
            clearShareDirectory();
        } else if ((data != null) && (data.hasExtra(WalletConstants.EXTRA_ERROR_CODE))) {
            Log.i("GWalletErrorCode", String.valueOf(data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1)));
        } else if (requestCode == OrderFragment.REQUEST_CODE_MASKED_WALLET) {
            switch (resultCode) {
                case RESULT_OK:
                    // The masked wallet goes to the review screen and the cart overlay is closed
                    // behind it.
                    MaskedWallet maskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
                    Intent walletIntent = new Intent(getApplicationContext(), GoogleWalletReviewActivity.class);
                    walletIntent.putExtra(MASKED_WALLET_KEY, maskedWallet);
                    startActivityForResult(walletIntent, 0);
                    hideCart();
                    break;
                case RESULT_CANCELED:
                    break;
                default:
                    Toast.makeText(getApplicationContext(), "Could not access Google Wallet, please try again...", Toast.LENGTH_LONG).show();
            }
        } else if ((requestCode == 2002) && (resultCode == RESULT_OK)) {
            // After a successful login started from toggleCart, the cart item is shown and the
            // toggle is posted to run after this callback; toggleCart still queues the command if
            // the state is not yet safe.
            setCartItemVisibility(true);
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    toggleCart();
                }
            });
        } else if (requestCode == 53) {
            if (resultCode == RESULT_OK) {
                Intent gPayIntent = new Intent(this, GooglePayReviewActivity.class);
                // The whole result intent is passed on so the review screen can read the payment
                // data from it.
                gPayIntent.putExtra(GooglePayReviewActivity.GOOGLE_PAY_DATA_EXTRA_KEY, data);
                startActivity(gPayIntent);
            } else if (resultCode == AutoResolveHelper.RESULT_ERROR) {
                AutoResolveHelper.getStatusFromIntent(data);
            }
        }
    }

    /**
     * Deletes each file in the share image folder; a missing folder, where listFiles returns null,
     * is skipped.
     */
    private void clearShareDirectory() {
        File sharePath = sharedImagesDirectory();
        if (sharePath != null && sharePath.listFiles() != null) {
            File[] files = sharePath.listFiles();
            for (File f : files) {
                f.delete();
            }
        }
    }

    private Uri getUriFromBitmap(final Bitmap imageToShare) {
        try {
            // The name comes from the current date text, which only goes down to the second.
            String filename = new Date().toString();

            File directory = sharedImagesDirectory();
            directory.mkdirs();

            File pathToSharedImage = new File(directory, filename + ".png");
            FileOutputStream stream = new FileOutputStream(pathToSharedImage);

            // PNG is lossless, so compress ignores the quality value 90.
            imageToShare.compress(Bitmap.CompressFormat.PNG, 90, stream);
            stream.close();
            pathToSharedImage.setReadable(true, false);

            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared for the app; the content URI lets the receiving app read the file.
            Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", pathToSharedImage);
            return imageUri;
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", e.getMessage());
        } catch (IOException e) {
            Log.e("IOException", e.getMessage());
        } catch (NullPointerException e) {
            Log.e("NullPointerException", e.getMessage());
        }

        // Every failure above ends here, and the caller then shares without an image.
        return null;
    }

    private File sharedImagesDirectory() {
        // The same cache folder is written by getUriFromBitmap and emptied by clearShareDirectory.
        return new File(getApplicationContext().getCacheDir(), "images");
    }

    public String getCartTag() {
        // Includes the concrete subclass name, so a subclass com.obtetix.Foo gets
        // "cartcom.obtetix.Foo" and each activity finds only its own cart.
        return "cart" + getClass().getCanonicalName();
    }

    public String getLoaderTag() {
        return "loader" + this.getClass().getCanonicalName();
    }

    public void setCartItemVisibility(boolean visible) {
        if (mCartItem != null) {
            mCartItem.setVisible(visible);
        }
    }

    /**
     * Adds a LoaderFragment over the content only once; executePendingTransactions makes it
     * findable at once, so a second call adds no duplicate.
     */
    public void showBlockingProgressLoader() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(getLoaderTag()) == null) {
            fragmentManager.beginTransaction().add(android.R.id.content, new LoaderFragment(), getLoaderTag()).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    public void hideBlockingProgressLoader() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment loaderFragment = fragmentManager.findFragmentByTag(getLoaderTag());
        if (loaderFragment != null) {
            fragmentManager.beginTransaction().remove(loaderFragment).commitAllowingStateLoss();
            // The removal runs at once, so a following show call sees that the loader is gone.
            fragmentManager.executePendingTransactions();
        }
    }

    public void dismissKeyboard() {
        // hide keyboard if showing
        View view = getWindow().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        }
    }

    /**
     * Opens the login screen as a fresh task, clearing this activity's task, with no animation;
     * the incoming data URI and extras are carried over.
     */
    protected void showSignupWall() {
        Intent onboardingIntent = new Intent(getApplicationContext(), LoginActivity.class);
        onboardingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        onboardingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Get the data and/or extras passed to this activity, if any, and pass them along with activity creation
        Uri dataUri = getIntent().getData();
        if (null != dataUri) {
            onboardingIntent.setData(dataUri);
        }

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            onboardingIntent.putExtras(extras);
        }

        startActivityForResult(onboardingIntent, 0);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the listener registration in onCreate.
        NetworkTask.removeUpdateCartCountListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, which disconnects the client that TomoService returns if it is
        // connected.
        TomoService.getInstance().initGoogleApi(this);
    }

    private void getDeviceIDFromServer() {
        TomoService.getInstance().getDeviceID(new Responder<CartToken>(BaseActionBarActivity.this) {
            @Override
            public void success(CartToken cart) {
                SharedPreferencesUtils.setDeviceIDCartToken(cart.getCart_token(), getActivity().getApplicationContext());
                RiskifiedUtils.configureRiskified(BaseActionBarActivity.this.getApplication());
                Log.d("getDeviceID ", cart.getCart_token());
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient = TomoService.getInstance().googleApiClient(this);
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Subclasses return a menu resource id; the default -1 means no options menu.
     */
    protected int getMenuId() {
        return -1;
    }
}
