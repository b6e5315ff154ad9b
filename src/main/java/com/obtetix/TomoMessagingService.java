/*
 * Turns incoming push messages into a system notification built from the data payload. A tap on it
 * opens LinkDispatcherActivity with the message's deeplink URI when one is given, otherwise
 * MainNavActivity, and both carry the push flag and campaign ids as extras. Any exception while
 * building or posting the notification is printed and sent to TomoExceptionLogger instead of
 * escaping the callback. New registration tokens are only stored in shared preferences.
 */
package com.obtetix;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obtetix.util.MobileDeviceRegistrationManager;
import com.obtetix.util.SharedPreferencesUtils;
import com.obtetix.util.TomoExceptionLogger;

import java.util.Map;

public class TomoMessagingService extends FirebaseMessagingService {

    static final String TAG = "TOMO_MESSAGING_SERVICE";

    /**
     * Receiving push notification
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only the data payload is read; its "message" value becomes both the collapsed and the
        // expanded notification text.
        Map<String, String> data = remoteMessage.getData();

        try {
            String message = data.get("message");

            Intent notificationIntent;
            String deeplink = data.get("deeplink");
            if (deeplink != null) {
                notificationIntent = new Intent(TomoMessagingService.this, LinkDispatcherActivity.class);
                notificationIntent.setData(Uri.parse(deeplink));
            }
            else {
                notificationIntent = new Intent(TomoMessagingService.this, MainNavActivity.class);
            }
            // CLEAR_TOP makes an existing instance of the target activity come to the top,
            // dropping the activities above it, instead of stacking another copy.
            notificationIntent.setAction(Intent.ACTION_VIEW);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("isOpenedFromPush", true);
            notificationIntent.putExtra("campaignId", data.get("push_notification_campaign_id"));
            notificationIntent.putExtra("campaignLaunchId", data.get("push_notification_campaign_launch_id"));
            PendingIntent contentIntent;
            // FLAG_IMMUTABLE exists from API 23 on, hence the split. With request code 0 and
            // FLAG_UPDATE_CURRENT, a later push whose intent matches an earlier one replaces that
            // intent's extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                contentIntent = PendingIntent.getActivity(TomoMessagingService.this, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                contentIntent = PendingIntent.getActivity(TomoMessagingService.this, 0, notificationIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            }

            String channelId = getString(R.string.default_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("ToMo")
                    .setColor(Color.BLACK)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        "News",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // The fixed id 0 means each new push replaces the notification already shown instead
            // of adding another.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            TomoExceptionLogger.INSTANCE.logException(ex);
        }

    }

    @Override
    public void onNewToken(String token) {
        // The token is only saved locally here.
        SharedPreferencesUtils.addCloudMessagingRegistrationId(token, getApplicationContext());
    }

    private void sendRegistrationToServer(String token) {
        Activity activity = new Activity();
        MobileDeviceRegistrationManager.registerMobileDevice(activity);
    }
}
