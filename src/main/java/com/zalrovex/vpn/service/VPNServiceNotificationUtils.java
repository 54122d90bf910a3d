/*
 * Builds and posts the single ongoing notification for the VPN service, driven by the connection
 * status that the service passes to showNotification. A not-connected status cancels the
 * notification; every other status rebuilds it with a title from the session city, status text, a
 * tap target that opens the main screen, and optional change-location and start/stop buttons. The
 * built notification is posted under VPN_SERVICE_NOTIFICATION_ID and also used for
 * startForeground, so each status update replaces the same entry in place.
 */
package com.zalrovex.vpn.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zalrovex.vpn.broadcast.StartStopBroadcastReceiver;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.NotificationUtils;
import com.zalrovex.vpn.utils.UserUtils;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;

import free.snowd.vpn.R;

public class VPNServiceNotificationUtils {

    public static final int VPN_SERVICE_NOTIFICATION_ID = 464; //Do not change this number!
    /**
     * Works out to 464 - 270 = 194, an ID separate from the service notification, so a message
     * notification posted under it never replaces the VPN status entry.
     */
    public static final int MESSAGE_NOTIFICATION_ID = VPN_SERVICE_NOTIFICATION_ID - 270;
    /**
     * Request codes for the PendingIntents built below; the start and stop buttons share 986, so
     * both resolve to the same broadcast PendingIntent.
     */
    private static final int START_STOP_REQUEST_CODE = 986;
    private static final int CHANGE_LOCATION_REQUEST_CODE = 987;

    /**
     * Entry point called on every status change; LEVEL_NOTCONNECTED is the only status that
     * removes the notification, and any other status rebuilds and re-posts it.
     */
    public static void showNotification(Service context, VpnProfile vpnProfile, String content, ConnectionStatus connectionStatus) {
        if (connectionStatus == ConnectionStatus.LEVEL_NOTCONNECTED) {
            removeNotification(context, connectionStatus);
        } else {
            buildAndShowNotification(context, vpnProfile, content, connectionStatus);
        }
    }

    private static void removeNotification(Service context, ConnectionStatus connectionStatus) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(VPN_SERVICE_NOTIFICATION_ID);
    }

    /**
     * Rebuilds the whole notification on each call rather than keeping a builder, so title, text
     * and buttons always match the status and session values read at that moment.
     */
    private static void buildAndShowNotification(Service context, VpnProfile vpnProfile, String content, ConnectionStatus connectionStatus) {
        // The channel is set up before the builder so that the channel ID passed to the builder
        // refers to an existing channel on Android versions that require channels.
        NotificationUtils.tryCreateNotificationChannel(context);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "ZALROVEX_NOTIFICATION_CHANNEL_ID");
        notificationBuilder.setContentTitle(getTitleString(context, vpnProfile));
        notificationBuilder.setSmallIcon(getIconByConnectionStatus());
        notificationBuilder.setContentText(getConnectionStatusText(context, connectionStatus, content));
        // The tap target shares request code 987 with the change-location button, but the two
        // Intents carry different actions, so Android keeps them as separate PendingIntents.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, CHANGE_LOCATION_REQUEST_CODE, getMainActivityIntent(context), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        notificationBuilder.setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            lpNotificationExtras(notificationBuilder, NotificationCompat.CATEGORY_SERVICE);

        // Change location is added before start/stop, so when both apply it is the first button
        // shown.
        addActionsToNotification(context, notificationBuilder, connectionStatus);

        notificationBuilder.setPriority(Notification.PRIORITY_MAX);

        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(VPN_SERVICE_NOTIFICATION_ID, notification);

        // Uses the same ID as notify above, so the foreground notification and the posted one are
        // a single entry.
        context.startForeground(VPN_SERVICE_NOTIFICATION_ID, notification);
    }

    private static void addActionsToNotification(Context context, NotificationCompat.Builder notificationBuilder, ConnectionStatus connectionStatus) {
        setupChangeLocationAction(context, notificationBuilder);
        setupStartStopAction(context, notificationBuilder, connectionStatus);
    }

    /**
     * Connected gets a stop button, paused gets a start button, and connecting states get no
     * start/stop button at all.
     */
    private static void setupStartStopAction(Context context, NotificationCompat.Builder notificationBuilder, ConnectionStatus connectionStatus) {
        if (connectionStatus == ConnectionStatus.LEVEL_CONNECTED) {
            setupStopAction(context, notificationBuilder);
        } else if (connectionStatus == ConnectionStatus.LEVEL_NOTCONNECTED ||
                connectionStatus == ConnectionStatus.LEVEL_VPNPAUSED) {
            setupStartAction(context, notificationBuilder);
        }
    }

    /**
     * Below Android M the three-argument addAction is used; from M on the same icon, label and
     * intent go through Action.Builder.
     */
    private static void setupStartAction(Context context, NotificationCompat.Builder notificationBuilder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            notificationBuilder.addAction(android.R.drawable.ic_media_play,
                    context.getString(R.string.start),
                    getStartPendingIntent(context));
        } else {
            notificationBuilder.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_media_play,
                    context.getString(R.string.start),
                    getStartPendingIntent(context))
                    .build());
        }
    }

    /**
     * The stop button fires the same START_STOP_ACTION broadcast as the start button; only its
     * icon and label differ, so the receiver decides whether to start or stop.
     */
    private static void setupStopAction(Context context, NotificationCompat.Builder notificationBuilder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            notificationBuilder.addAction(android.R.drawable.ic_media_pause,
                    context.getString(R.string.stop),
                    getStartPendingIntent(context));
        } else {
            notificationBuilder.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_media_pause,
                    context.getString(R.string.stop),
                    getStartPendingIntent(context))
                    .build());
        }
    }

    /**
     * When the session user type is not 2 no button is added, so the notification shows only the
     * start/stop button, or none while connecting.
     */
    private static void setupChangeLocationAction(Context context, NotificationCompat.Builder notificationBuilder) {
        // only offered to user type 2
        if (Session.getUserType(context) != 2) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            notificationBuilder.addAction(android.R.drawable.ic_dialog_map,
                    context.getString(R.string.change_location),
                    getChangeLocationPendingIntent(context));
        } else {
            notificationBuilder.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_dialog_map,
                    context.getString(R.string.change_location),
                    getChangeLocationPendingIntent(context))
                    .build());
        }
    }

    /**
     * Opens the main activity with CHANGE_LOCATION_ACTION; FLAG_UPDATE_CURRENT makes an existing
     * matching PendingIntent take this Intent's extras.
     */
    private static PendingIntent getChangeLocationPendingIntent(Context context) {
        return PendingIntent.getActivity(context, CHANGE_LOCATION_REQUEST_CODE, getChangeLocationIntent(context),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getStartPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, START_STOP_REQUEST_CODE, getStartIntent(context),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Targets StartStopBroadcastReceiver explicitly, so the broadcast is delivered only to that
     * receiver.
     */
    private static Intent getStartIntent(Context context) {
        Intent startStopIntent = new Intent(context, StartStopBroadcastReceiver.class);
        startStopIntent.setAction(ZalrovexOpenVPNService.START_STOP_ACTION);
        return startStopIntent;
    }

    /**
     * Maps status to text: both connecting levels give the connecting string, connected shows the
     * message passed in by the service, and any other level, for example LEVEL_VPNPAUSED, falls
     * through to the disconnected string.
     */
    private static CharSequence getConnectionStatusText(Context context, ConnectionStatus connectionStatus, String content) {
        switch (connectionStatus) {
            case LEVEL_CONNECTING_SERVER_REPLIED:
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                return context.getString(R.string.state_connecting);
            case LEVEL_CONNECTED:
                return content;

        }
        return context.getString(R.string.state_disconnected);
    }

    /**
     * The launch action marks the activity start as coming from a notification tap; NEW_TASK with
     * CLEAR_TASK starts the activity in a fresh task.
     */
    private static Intent getMainActivityIntent(Context context) {
        Intent notificationIntent = UserUtils.getMainActivityIntent(context);
        notificationIntent.setAction("LAUNCHED_FROM_NOTIFICATION_ACTION");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return notificationIntent;
    }

    private static Intent getChangeLocationIntent(Context context) {
        Intent notificationIntent = UserUtils.getMainActivityIntent(context);
        notificationIntent.setAction(ZalrovexOpenVPNService.CHANGE_LOCATION_ACTION);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return notificationIntent;
    }

    /**
     * A null profile gives the not-connected title; otherwise the title is formatted with the city
     * name stored in the session, not with any profile field.
     */
    private static String getTitleString(Context context, VpnProfile vpnProfile) {
        if (vpnProfile == null) {
            return context.getString(R.string.notifcation_title_zalrovexVPN_not_connected);
        }

        return context.getString(R.string.notifcation_title_zalrovexVPN, Session.getCityName(context));
    }

    /**
     * Sets the category and marks the notification local-only, so it is not bridged to other
     * devices such as watches.
     */
    private static void lpNotificationExtras(NotificationCompat.Builder nbuilder, final String category) {
        nbuilder.setCategory(category);
        nbuilder.setLocalOnly(true);
    }

    /**
     * Returns a single drawable for every status.
     */
    private static int getIconByConnectionStatus() {
        return R.drawable.icon_lolipop;
    }

}
