/*
 * Runs once per process at startup. It stores the application context in a static field for code
 * that has no Context, starts Firebase, Branch and the Facebook SDK, and registers lifecycle
 * callbacks. On each activity resume the callbacks record that activity as the top activity and
 * call the mobile-device registration manager.
 */
package com.obtetix.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import io.branch.referral.Branch;

/**
 * Application to help access the context and do any set up that the application layer requires
 */
public class TomoApplication extends MultiDexApplication {

    /**
     * Assigned in onCreate, so getAppContext returns null if called before the application has
     * been created.
     */
    private static Context _context;
    private Activity topActivity;

    @Override
    public void onCreate()
    {
        super.onCreate();
        _context = getApplicationContext();
        // No merged manifest brings Firebase's init provider, so Firebase starts here.
        FirebaseApp.initializeApp(this);

        registerActivityLifecycleCallbacks(new LifecycleCallbacks());

        setupBranch();
        setupFacebook();

        Log.i("AnalyticsBuilder", "Analytics builder executed");
    }

    public static Context getAppContext()
    {
        return _context;
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    private final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("AdjustCallback", "Activity Resumed");
            MobileDeviceRegistrationManager.registerMobileDeviceChanges(activity);
            // Set only on resume and never cleared on pause or destroy, so getTopActivity returns
            // the most recently resumed activity.
            topActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    private void setupBranch() {
        Branch.getAutoInstance(this);
    }

    private void setupFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
