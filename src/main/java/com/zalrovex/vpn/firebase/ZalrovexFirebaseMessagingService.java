/*
 * Handles push messages and token refreshes. A message whose data marks it as the discount
 * subscription type becomes a system notification that opens the main activity with that type as
 * an extra; other messages are only logged. sendNotification is static and takes its own context,
 * so it works outside this service. Push tokens are stored through SettingsHelper, either when the
 * service receives a new one or when checkPushToken finds none stored and asks Firebase Messaging
 * for one.
 */
package com.zalrovex.vpn.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrovex.vpn.ZalrovexVpnApplication;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.utils.UserUtils;

import free.snowd.vpn.R;

import java.util.Map;

import timber.log.Timber;

public class ZalrovexFirebaseMessagingService extends FirebaseMessagingService {

    public static final String NOTIFICATION_TYPE = "notification_type";
    /**
     * This holds the same string as the remote config key for the discount screen type. Here it is
     * matched against the notification_type data value.
     */
    public static final String TYPE_DISCOUNT_SUBS_SCREEN = "discount_subs_screen_type";
    private final String TITLE = "title";
    private final String BODY = "body";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Timber.d("push");

        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            Timber.d("push. notification. title = %s, text = %s", notification.getTitle(), notification.getBody());
        } else {
            Timber.d("push. notification = null");
        }


        Timber.d("push. data = " + data.toString());

        // Data-only messages have no notification part, so a fixed default title and a null body
        // are used for them.
        String title = notification == null ? "Frostline" : notification.getTitle();
        String body = notification == null ? null : notification.getBody();

        Timber.d(String.format("push. notification. title = %s, body = %s", title, body));

        // Only this one type produces a visible notification. Messages with any other type, or
        // none, end after logging.
        if (data.containsKey(NOTIFICATION_TYPE)
                && TYPE_DISCOUNT_SUBS_SCREEN.equals(data.get(NOTIFICATION_TYPE))) {
            sendNotificationForSubscriptionDiscount(title, body);
        }
    }

    private void sendNotificationForSubscriptionDiscount(String title, String body) {
        Timber.d("sendNotificationForSubscriptionDiscount");

        Intent intent = UserUtils.getMainActivityIntent(this);

        // The type travels as an extra on the intent that a tap on the notification delivers.
        intent.putExtra(NOTIFICATION_TYPE, TYPE_DISCOUNT_SUBS_SCREEN);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP together
        // with SINGLE_TOP brings an existing main activity back to the top and reuses it instead
        // of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);


        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        sendNotification(this, title, body, pendingIntent);
    }

    public static void sendNotification(Context context, String title, String body, PendingIntent pendingIntent) {
        // The channel id comes from a string resource, so the builder and the channel created
        // below share the same id.
        String channelId = context.getString(R.string.notification_channel_common);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setColor(ContextCompat.getColor(context, R.color.action_bar_color))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without a notification manager, nothing is posted and no channel is created.
        if (notificationManager == null) return;
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel, so this
            // runs before every post without duplicating it.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Common",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each new notification replaces the one still shown instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String pushToken) {
        Timber.d("Refreshed token");
        // This overwrites any stored token, so a later checkPushToken finds one and skips the
        // fetch.
        SettingsHelper.savePushToken(pushToken);
    }

    public static void checkPushToken() {
        Timber.d("checkPushToken");

        // A stored token ends the check; only a missing token triggers a fetch.
        String pushToken = SettingsHelper.getPushToken();
        if (pushToken != null) {
            return;
        }

        // The fetch is asynchronous, so this method returns before any token is saved. On failure
        // or a null result nothing is stored, and the next call tries again.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Timber.d("checkPushToken getInstanceId failed");
                        return;
                    }

                    if (task.getResult() == null) return;

                    SettingsHelper.savePushToken(task.getResult());
                });
    }

    public static void sendInAppNotification(Context context, String title, String body) {
    }

    private static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) ZalrovexVpnApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(ZalrovexVpnApplication.getContext(), "пуш-токен скопирован", Toast.LENGTH_SHORT).show();
    }
}
