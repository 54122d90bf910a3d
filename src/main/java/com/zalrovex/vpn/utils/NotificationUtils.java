/*
 * Makes sure the app's one notification channel exists on systems that have channels; older
 * systems return at once.
 */
package com.zalrovex.vpn.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationUtils {

    /**
     * The id every notification of the app is built with.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "ZALROVEX_NOTIFICATION_CHANNEL_ID";
    /**
     * The name users see for this channel in the system's notification settings.
     */
    private static final String NOTIFICATION_CHANNEL_NAME = "VPN";

    /**
     * Channels exist from Android 8.0; creating one that already exists changes nothing, so this
     * may run before every notification.
     */
    public static void tryCreateNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);
    }
}
