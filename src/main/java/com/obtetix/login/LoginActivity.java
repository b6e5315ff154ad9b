/*
 * Hosts a pager of ScreenSlidePageFragment pages and serves as the callback target for both the
 * pages and TomoLoginManager. Pages call back to have their login buttons and sign-up copy set up.
 * TomoLoginManager then reports success, failure or cancel, and each of these hides the progress
 * loader. The result_expected extra decides how the activity exits, both on success and on back.
 */
package com.obtetix.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.obtetix.BaseActionBarActivity;
import com.obtetix.MainNavActivity;
import com.obtetix.R;
import com.obtetix.ScreenSlidePageFragment;
import com.obtetix.util.MobileDeviceRegistrationManager;
import com.obtetix.util.SharedPreferencesUtils;
import com.obtetix.util.TomoLoginManager;

/**
 * The sign-up wall: onboarding pages, then the login page. On success the e-mail is stored, the
 * device is registered, and the caller gets its result, or MainNavActivity starts with the link and
 * extras this activity was started with.
 */
public class LoginActivity extends BaseActionBarActivity implements ScreenSlidePageFragment.EventListener, TomoLoginManager.Callback {

    /**
     * Also the index of the last page, the only page shown when onboarding is skipped.
     */
    private static final int ONBOARDING_PAGES = 2;

    /**
     * Created once per activity and given every activity result, so the Facebook button set up
     * with it receives its answer.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    private TomoLoginManager loginManager;
    private boolean resultExpected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Read once here; onBackPressed and loginSucceeded branch on it.
        resultExpected = intent.getBooleanExtra("result_expected", false);
        // With ATTEMPTING_LOGOUT set, stored preferences are cleared before any login begins.
        if (intent.getBooleanExtra("ATTEMPTING_LOGOUT", false)) {
            SharedPreferencesUtils.logout(this);
        }
        // Reports back through this activity's Callback methods.
        loginManager = new TomoLoginManager(this, this);

        final boolean skipOnboarding = intent.getBooleanExtra("SKIP_ONBOARDING_EXTRA", false);
        ViewPager pager = new ViewPager(this);
        // A generated id lets the FragmentStatePagerAdapter save and restore its fragments under
        // this pager.
        pager.setId(View.generateViewId());
        setContentView(pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // When skipping, the single position 0 maps to page 2; otherwise positions 0 to 2
                // map to themselves.
                return ScreenSlidePageFragment.init(skipOnboarding ? ONBOARDING_PAGES : position);
            }

            @Override
            public int getCount() {
                // Skipping gives 1 page; otherwise there are 2 + 1 = 3.
                return skipOnboarding ? 1 : ONBOARDING_PAGES + 1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so Facebook login results reach callbackManager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (resultExpected) {
            // A caller waiting for a result gets RESULT_CANCELED instead of the default back
            // behavior.
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    //// ScreenSlidePageFragment.EventListener

    @Override
    public void setupFacebookLoginButton(ViewGroup itemView) {
        LoginButton button = itemView.findViewById(R.id.facebook_login_button);
        if (button != null) {
            loginManager.setupFacebookLoginButton(button, callbackManager);
        }
    }

    @Override
    public void setupAppleLoginButton(ViewGroup itemView) {
        Button button = itemView.findViewById(R.id.apple_login_button);
        if (button != null) {
            loginManager.setupAppleSignInButton(button);
        }
    }

    /** No Google sign-in stands behind a button here (TomoLoginManager has Facebook and Apple), so none is shown. */
    @Override
    public void setupGoogleLoginButton(ViewGroup itemView) {
    }

    /** No Samsung sign-in stands behind a button here either, so none is shown. */
    @Override
    public void setupSamsungLoginButton(ViewGroup itemView) {
    }

    @Override
    public void setupSignupCopy(ViewGroup itemView) {
        TextView copy = itemView.findViewById(R.id.sign_up_text_view);
        if (copy != null) {
            copy.setText("New here? Signing in creates your account.");
        }
    }

    //// TomoLoginManager.Callback

    @Override
    public void loginSucceeded(String email) {
        hideBlockingProgressLoader();
        SharedPreferencesUtils.saveEmail(email, this);
        MobileDeviceRegistrationManager.registerMobileDevice(this);
        if (resultExpected) {
            // Echoes the caller's ADD_TO_CART_EXTRA back, or false when it was absent.
            setResult(Activity.RESULT_OK, new Intent().putExtra("ADD_TO_CART_EXTRA", getIntent().getBooleanExtra("ADD_TO_CART_EXTRA", false)));
        } else {
            Intent main = new Intent(this, MainNavActivity.class);
            // Copies this intent's data and extras so MainNavActivity gets the same inputs;
            // OPEN_EXTRA_KEY is put afterwards, so it overrides any copied value.
            main.setData(getIntent().getData());
            if (getIntent().getExtras() != null) {
                main.putExtras(getIntent().getExtras());
            }
            main.putExtra(MainNavActivity.OPEN_EXTRA_KEY, true);
            // NEW_TASK with CLEAR_TASK replaces this task, so back cannot return to the login
            // wall.
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(main);
        }
        finish();
    }

    @Override
    public void loginFailed(String message) {
        hideBlockingProgressLoader();
        // A failure shows its message; a cancel, below, only hides the loader.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void loginCanceled(String message) {
        hideBlockingProgressLoader();
    }
}
