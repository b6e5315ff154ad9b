/*
 * Receives incoming links, resolves any Firebase Dynamic Link in the intent, hands the resulting
 * intent to UriToIntentMapper and finishes. When a dynamic link resolves, its UTM parameters are
 * saved as a JSON string and the intent's data is replaced by the link's target, so the mapper
 * sees the deep link. Both Firebase listeners end in dispatchIntent. onNewIntent dispatches the
 * new intent directly, without the dynamic link lookup.
 */
package com.obtetix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.obtetix.util.DispatchBuilder;
import com.obtetix.util.TomoExceptionLogger;
import com.obtetix.util.UriToIntentMapper;
import com.obtetix.util.riskified.RiskifiedUtils;
import com.obtetix.util.session.PushNotificationCampaignTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkDispatcherActivity extends Activity {
    private final UriToIntentMapper mMapper;

    public LinkDispatcherActivity() {
        // The mapper is given this activity at construction, before onCreate runs.
        mMapper = new UriToIntentMapper(this, new DispatchBuilder());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Push campaign tracking sees the intent as received, before a dynamic link can change its
        // data.
        PushNotificationCampaignTracker.Companion.trackPushNotification(getIntent(),this);

        Log.d("CC","Intent: "+getIntent().toString());
        Log.d("CC","Intent data: "+getIntent().getDataString());
        Log.d("CC","Intent extras: "+getIntent().getExtras());
        Log.d("CC","Intent uri: "+getIntent().toUri(Intent.URI_INTENT_SCHEME));

        // Enable Firebase deep link
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // A null result means no dynamic link was found.
                        if(pendingDynamicLinkData != null) {

                            //EXTRACT UTM PARAMS FOR MEASUREMENT
                            SharedPreferences preferences =
                                    getSharedPreferences("UTMPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            Bundle utmBundle = pendingDynamicLinkData.getUtmParameters();
                            JSONObject utmJSONObject = new JSONObject();
                            // Each UTM key becomes a JSON field holding its bundle value. A key
                            // that JSONObject rejects is skipped after its trace is printed, and
                            // the whole set overwrites any earlier UTMBundle.
                            for(String key: utmBundle.keySet())
                            {
                                try {
                                    utmJSONObject.put(key, utmBundle.get(key));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            editor.putString("UTMBundle", utmJSONObject.toString());
                            // apply writes the preference in the background, so dispatch does not
                            // wait for it.
                            editor.apply();

                            //DISPATCH DEEPLINK
                            Uri deepLink = pendingDynamicLinkData.getLink();

                            Log.d("CC","Parameters: "+deepLink.getQueryParameterNames() );

                            // The activity's own intent is changed in place, so dispatchIntent,
                            // which reads getIntent, uses the deep link.
                            Intent newIntent = getIntent();
                            newIntent.setData(deepLink);

                        }



                        // Dispatch and finish; a failed lookup dispatches the intent as it came.
                        dispatchIntent();
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        TomoExceptionLogger.INSTANCE.log(e.getMessage());
                        // Both the message and a fixed exception are logged, then the intent is
                        // dispatched with its original data.
                        TomoExceptionLogger.INSTANCE.logException(new Exception("Firebase Deeplink init session failed"));
                        dispatchIntent();
                    }
                });

        RiskifiedUtils.setRiskifiedApplication(getApplication());
    }

    private void trackAdjust(){
        getIntent().getData();
    }

    private void dispatchIntent() {

        trackAdjust();

        mMapper.dispatchIntent(getIntent());
        // The activity finishes right after the hand-off and shows no content of its own.
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the new intent, which dispatchIntent then reads.
        this.setIntent(intent);
        dispatchIntent();
    }
}
