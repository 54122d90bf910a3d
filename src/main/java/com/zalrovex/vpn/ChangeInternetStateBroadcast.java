/*
 * Reacts to connectivity broadcasts, and only when an active network is connected. With the
 * always-on setting enabled it starts or stops the VPN by network type. With it disabled it may
 * post a warning about insecure Wi-Fi. Every decision compares the library's last connection
 * status against LEVEL_CONNECTED only, so any other state, including one still connecting, counts
 * as not connected. Starting the VPN goes through VpnService.prepare: with consent already granted
 * it starts the OpenVPN thread directly, otherwise it opens the main activity to obtain consent.
 */
package com.zalrovex.vpn;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.MainActivityNew;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.service.VPNServiceNotificationUtils;
import com.zalrovex.vpn.service.ZalrovexOpenVPNService;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.DeviceUtils;
import com.zalrovex.vpn.utils.NotificationUtils;
import com.zalrovex.vpn.utils.UserUtils;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import free.snowd.vpn.R;

public class ChangeInternetStateBroadcast extends BroadcastReceiver {

    /**
     * Action set on the main-activity intent when VPN consent must still be granted, so that
     * screen knows to start the VPN.
     */
    public static final String START_VPN_SERVICE = "START_VPN";
    public static final String STOP_VPN_SERVICE = "STOP_VPN";

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo can return null with no network at all; disconnects are ignored, so
        // losing the network never stops the VPN from here.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            onNetworkConnected(context, activeNetwork);
        }
    }

    private void onNetworkConnected(Context context, NetworkInfo info){
        if (SettingsHelper.getAlwaysOn(context)) {

            tryStartAlwaysOnOptions(context, info);

        } else {

            tryShowUnSecureWifiNotification(context, info);

        }
    }

    private void tryShowUnSecureWifiNotification(Context context, NetworkInfo info){

        // All four conditions must hold: a Wi-Fi network, an ended subscription, no connected VPN
        // and a network DeviceUtils judges insecure. A subscriber, or anyone already tunnelled,
        // never gets the warning.
        if (info.getType() == ConnectivityManager.TYPE_WIFI &&
                Session.isSubscriptionEnded(context) &&
                VpnStatus.getLastConnectionStatus() != ConnectionStatus.LEVEL_CONNECTED &&
                !DeviceUtils.isWifiConnectionSecure(context)) {

            // it is unsecure wifi and user has no subscription
            showUnSecureWifiNotification(context);
        }
    }

    private void showUnSecureWifiNotification(Context context){
        NotificationUtils.tryCreateNotificationChannel(context);
        Intent notificationIntent = UserUtils.getMainActivityIntent(context);
        notificationIntent.setAction("ACTION_LAUNCH_VPN");
        // With NEW_TASK, CLEAR_TASK makes a tap discard any existing task of the app and open a
        // fresh main activity carrying ACTION_LAUNCH_VPN.
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means every warning reuses one PendingIntent,
        // updated with the latest extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context, "ZALROVEX_NOTIFICATION_CHANNEL_ID")
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.unsecure_network_notification))
                .setSmallIcon(R.drawable.icon_lolipop)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Posted under MESSAGE_NOTIFICATION_ID, so it replaces any earlier notification shown with
        // that id rather than stacking.
        notificationManager.notify(VPNServiceNotificationUtils.MESSAGE_NOTIFICATION_ID,  notification);

    }

    /**
     * Cellular that is not trusted starts the VPN if not connected, and trusted cellular stops it
     * if connected. Every other type, Wi-Fi included, starts it if not connected.
     */
    private void tryStartAlwaysOnOptions(Context context, NetworkInfo info){
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            if (!SettingsHelper.getTrustCellular(context)) {
                if (VpnStatus.getLastConnectionStatus() != ConnectionStatus.LEVEL_CONNECTED) {
                    Log.d("BROADCAST_VPN", "START");
                    startVPN(context);
                }
            } else {
                if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_CONNECTED) {
                    Log.d("BROADCAST_VPN", "STOP");
                    stopVPN();
                }
            }
        } else {
            if (VpnStatus.getLastConnectionStatus() != ConnectionStatus.LEVEL_CONNECTED) {
                Log.d("BROADCAST_VPN", "START");
                startVPN(context);
            }
        }
    }

    private void stopVPN() {
        ZalrovexOpenVPNService.stopVPNViaManager(false);
    }

    private void startVPN(Context context) {
        // prepare returns null once the app holds VPN consent; otherwise the returned intent opens
        // a system dialog that needs an activity, so the main screen is launched instead.
        Intent intent = VpnService.prepare(context);
        if (intent == null) {
            /* If VPN has been prepared, start VPN */
            if(UserUtils.isNewMainActivityEnabled()) {
                MainActivityNew.startOpenVPNThread(context, null, true, false);
            } else {
                MainActivityOld.startOpenVPNThread(context, null, true, false);
            }
        } else {
            Intent intentMain = UserUtils.getMainActivityIntent(context);
            intentMain.setAction(START_VPN_SERVICE);
            // NEW_TASK is required because a receiver's context is not an activity.
            intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentMain);
        }
    }
}
