package com.obtetix.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Manager class handling registering information about mobile devices used to access our service.
 *
 * In short:
 * - register the device unconditionally
 * - re-register the device when either advertising id or FCM registration id have changed
 */

public class MobileDeviceRegistrationManager {

    /**
     * Refreshes the advertising id and the FCM id (stores -1 if notifications are disabled)
     * and always sends a registration request
     * @param activity activity used by the responder
     */
    public static void registerMobileDevice(Activity activity) {
        // success does nothing; any failure or unauthorized callback uses Responder's base
        // handling with this activity.
        final MobileDeviceRegistrationTask task = new MobileDeviceRegistrationTask(true, new Responder(activity) {
            @Override
            public void success(Object result) {
            }
        });
        task.execute();
    }

    /**
     * Refreshes the advertising id and the FCM id (stores -1 if notifications are disabled)
     * and sends a registration request if either is different than it was previously stored
     * @param activity activity used by the responder
     */
    public static void registerMobileDeviceChanges(Activity activity) {
        final MobileDeviceRegistrationTask task = new MobileDeviceRegistrationTask(false, new Responder(activity) {
            @Override
            public void success(Object result) {
            }
        });
        task.execute();
    }

    private static class MobileDeviceRegistrationTask extends AsyncTask<Void, Void, Void> {
        private final Responder responder;
        /**
         * When true, a registration request is sent even if no id changed.
         */
        private boolean forceUpdate;

        public MobileDeviceRegistrationTask(boolean forceUpdate, final Responder responder) {
            this.responder = responder;
            this.forceUpdate = forceUpdate;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // remember the saved ids to detect changes after refreshing them
            String pAdID = SharedPreferencesUtils.getAdvertisingId(FacebookSdk.getApplicationContext());
            // Read before the refresh calls below overwrite them, so changes can be detected.
            String pFCM = SharedPreferencesUtils.getCloudMessagingRegistrationId(FacebookSdk.getApplicationContext());

            refreshAdvertisingID();
            // The token arrives asynchronously. When it differs, its listener saves it and sends
            // its own registration, so deviceChanged below sees only the advertising id and a
            // synchronously stored -1.
            refreshFCMToken();

            // register when forced or when the device info has changed
            if (forceUpdate || deviceChanged(pAdID, pFCM)) {
                registrationRequest();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            // Runs on the main thread, and reports success with null whatever the registration
            // outcome.
            responder.success(null);
        }

        private void refreshAdvertisingID() {
            try {
                // This call blocks, so it must stay off the main thread; on any failure the
                // previously stored id is kept.
                String advertisingID = AdvertisingIdClient.getAdvertisingIdInfo(FacebookSdk.getApplicationContext()).getId();
                SharedPreferencesUtils.saveAdvertisingId(advertisingID, FacebookSdk.getApplicationContext());
            } catch (Exception e) {
                Log.i("AdvertisingIdTask", e.toString());
            }
        }

        private void refreshFCMToken() {
            // bail if Notifications are turned off, storing -1 as registrationId if thats the case
            if (!NotificationManagerCompat.from(FacebookSdk.getApplicationContext()).areNotificationsEnabled()) {
                // Stored synchronously so deviceChanged sees the switch to -1 on this same run.
                SharedPreferencesUtils.addCloudMessagingRegistrationId("-1", FacebookSdk.getApplicationContext());
                return;
            }

            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String token) {
                    Log.d("TOMO_MESSAGING_SERVICE", "Token is " +  token);
                    // Registers only when the token differs from the stored one, so repeated runs
                    // do not send duplicate requests.
                    if (!TextUtils.equals(token, SharedPreferencesUtils.getCloudMessagingRegistrationId(FacebookSdk.getApplicationContext()))) {
                        SharedPreferencesUtils.addCloudMessagingRegistrationId(token, FacebookSdk.getApplicationContext());
                        registrationRequest();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                // Failures are ignored and the stored id stays unchanged.
                @Override
                public void onFailure(Exception e) {

                }
            });
        }

        private void registrationRequest() {
            TomoService.getInstance().addMobileDevice(this.responder);
        }

        private boolean deviceChanged(String pAdID, String pFCM) {
            String adID = SharedPreferencesUtils.getAdvertisingId(FacebookSdk.getApplicationContext());
            String fcm = SharedPreferencesUtils.getCloudMessagingRegistrationId(FacebookSdk.getApplicationContext());
            // TextUtils.equals treats two nulls as equal, so an id that was never stored and still
            // failed to load counts as no change.
            return !TextUtils.equals(pAdID, adID) || !TextUtils.equals(pFCM, fcm);
        }
    }
}
