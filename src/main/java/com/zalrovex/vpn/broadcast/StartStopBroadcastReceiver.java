/*
 * Toggles the VPN from a broadcast. When the intent carries the start-stop action, an active VPN
 * is stopped; otherwise the last connected profile is started again. Nothing happens without that
 * action, without a context, or without a last profile.
 */
package com.zalrovex.vpn.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.service.ZalrovexOpenVPNService;
import com.zalrovex.vpn.session.Session;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class StartStopBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The null check on the action comes first, so a broadcast without an action is ignored
        // instead of throwing.
        if (intent.getAction() != null && intent.getAction().equals(ZalrovexOpenVPNService.START_STOP_ACTION)) {
            if (VpnStatus.isVPNActive()) {
                ZalrovexOpenVPNService.stopVPNViaManager(false);
            } else {
                if (context != null && ProfileManager.getLastConnectedVpn() != null) {

                    // In antiprism mode the name of the session's current location is passed
                    // along; otherwise null is passed in its place.
                    if (SettingsHelper.getAntiprismMode(context)) {
                        ZalrovexOpenVPNService.runAndStartVPN(context, ProfileManager.getLastConnectedVpn(), Session.getCurrentLocation().name);
                    } else {
                        ZalrovexOpenVPNService.runAndStartVPN(context, ProfileManager.getLastConnectedVpn(), null);
                    }
                }
            }
        }
    }
}
