/*
 * Extends the OpenVPN library service with static helpers that build intents, start or bind the
 * service, and route work by intent action in onStartCommand and onBind. A start-VPN intent may
 * carry a remote host, in which case a TCP proxy thread listening on a local port is started
 * before the base class takes over the connection. An IP-address intent fetches the public address
 * on a background thread and broadcasts it to a receiver the caller registered. The proxy is held
 * in one static field shared by the static and instance paths, and both stop paths close it before
 * the VPN stops. Status notifications are handed to VPNServiceNotificationUtils.
 */
package com.zalrovex.vpn.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.screens.MainActivity;
import com.zalrovex.vpn.service.stunnel.TcpProxyServerThread;
import com.zalrovex.vpn.utils.TestLog;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;

public class ZalrovexOpenVPNService extends OpenVPNService {

    /**
     * Resolves to the base class name "OpenVPNService", so log lines from this subclass carry the
     * library service's tag.
     */
    private static final String TAG = OpenVPNService.class.getSimpleName();
    public static final String START_VPN_ACTION = "START_VPN_ACTION";
    public static final String IP_ADDRESS_BROADCAST = "IP_ADDRESS_BROADCAST";
    public static final String IP_ADDRESS_EXTRA = "IP_ADDRESS_EXTRA";
    public static final String START_STOP_ACTION = "START_STOP_ACTION";
    public static final String CHANGE_LOCATION_ACTION = "CHANGE_LOCATION_ACTION";
    public static final String GET_IP_ADDRESS_ACTION = "GET_IP_ADDRESS_ACTION";
    public static final String CONNECT_SERVICE_ACTION = "CONNECT_SERVICE_ACTION";
    public static final String STUNNEL_REMOTE_HOST_EXTRA = "STUNNEL_REMOTE_HOST_EXTRA";

    /**
     * Static so stopVPNViaManager and isStunnelEnabled can reach it without a service instance; a
     * null value means no proxy is running.
     */
    private static TcpProxyServerThread stunnelServer;
    /**
     * The proxy listens on local port 1194 and forwards to port 443 on the remote host given in
     * the start intent.
     */
    private static final int STUNNEL_LISTEN_PORT = 1194;
    private static final int STUNNEL_TUNNEL_PORT = 443;

    public static final String LAUNCHED_FROM_NOTIFICATION = "launched_from_notification";
    private IBinder mBinder = new ZalrovexBinder();

    /**
     * Flags of 0 mean the bind does not create the service, so the connection is only called back
     * once the service is running; any exception from the bind is printed and swallowed.
     */
    public static void bindService(Context context, ServiceConnection openvpnServiceConnection) {
        log("bindService");
        try {
            Intent connectService = new Intent(context, ZalrovexOpenVPNService.class);
            connectService.setAction(CONNECT_SERVICE_ACTION);
            context.bindService(connectService, openvpnServiceConnection, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only CONNECT_SERVICE_ACTION yields the local ZalrovexBinder; binds with any other action get
     * the base class binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        log("onBind");
        String action = intent.getAction();
        if (action != null && action.equals(CONNECT_SERVICE_ACTION)) {
            return mBinder;
        }
        return super.onBind(intent);
    }

    /**
     * The receiver is registered before the service starts, so the broadcast sent after the lookup
     * cannot arrive first; it stays registered until the caller unregisters it.
     */
    public static void runAndGetIPAddress(Activity context, BroadcastReceiver receiver) {
        log("runAndGetIPAddress");

        context.registerReceiver(receiver, new IntentFilter(IP_ADDRESS_BROADCAST));

        Intent intent = new Intent(context, ZalrovexOpenVPNService.class);
        intent.setAction(GET_IP_ADDRESS_ACTION);
        context.startService(intent);
    }

    /**
     * A null stunnelHost leaves the extra off, so tryStartStunnel does nothing and the VPN
     * connects without the proxy.
     */
    public static void runAndStartVPN(Context context, VpnProfile vpnProfile, String stunnelHost) {
        log("runAndStartVPN");

        Intent startServiceIntent = getStartServiceIntent(context, vpnProfile);
        if (startServiceIntent == null) {
            // the app has already been relaunched for a missing profile
            return;
        }
        if (stunnelHost != null) {
            startServiceIntent.putExtra(STUNNEL_REMOTE_HOST_EXTRA, stunnelHost);
        }
        context.startService(startServiceIntent);
    }

    /**
     * Returns null after reporting to Crashlytics and relaunching the app's launch activity when
     * the profile or its UUID is missing; otherwise builds a START_VPN_ACTION intent for this
     * service.
     */
    private static Intent getStartServiceIntent(Context context, VpnProfile profile) {
        log("getStartServiceIntent");

        if (profile == null || profile.getUUID() == null) {
            FirebaseCrashlytics.getInstance().recordException(
                    new NullPointerException(profile == null
                            ? "VPN PROFILE IS NULL" : "VPN PROFILE UDID IS NULL"));

            Intent openMainActivity = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
            openMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.getApplicationContext().startActivity(openMainActivity);
            return null;
        }

        String cfgUUID = profile.getUUID().toString();
        String packageName = context.getPackageName();

        Intent startIntent = new Intent(context, ZalrovexOpenVPNService.class);
        startIntent.setAction(START_VPN_ACTION);
        // Extra keys are prefixed with the package name, e.g. package "a.b" gives
        // "a.b.profileUUID" and "a.b.profileVersion".
        startIntent.putExtra(packageName + ".profileUUID", cfgUUID);
        startIntent.putExtra(packageName + ".profileVersion", profile.mVersion);
        return startIntent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");

        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case START_VPN_ACTION:
                    // The proxy is started before the base class handles the intent, so the proxy
                    // thread is already running when the VPN connection starts.
                    tryStartStunnel(intent);
                    return super.onStartCommand(intent, flags, startId);
                case GET_IP_ADDRESS_ACTION:
                    sendIpBroadcast();
                    // Returns without calling the base class, so an IP request never starts a VPN
                    // connection.
                    return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces the static field with a new proxy thread only when the remote host extra is
     * present.
     */
    private void tryStartStunnel(Intent intent) {
        log("tryStartStunnel");

        if (intent.hasExtra(STUNNEL_REMOTE_HOST_EXTRA)) {
            stunnelServer = new TcpProxyServerThread(this, STUNNEL_LISTEN_PORT, intent.getStringExtra(STUNNEL_REMOTE_HOST_EXTRA), STUNNEL_TUNNEL_PORT);
            stunnelServer.start();
            log("Starting stunnel");
        }
    }

    /**
     * Clearing the field after closing makes a second call a no-op and makes isStunnelEnabled
     * report false.
     */
    private static void stopStunnel() {
        if (stunnelServer != null) {
            stunnelServer.close();
            stunnelServer = null;
            log("Stopping stunnel");
        }
    }

    private void sendIpBroadcast() {
        // The address lookup is network I/O, so it runs off the main thread.
        new Thread(() -> sendBroadcast(new Intent(IP_ADDRESS_BROADCAST).putExtra(IP_ADDRESS_EXTRA, API.getIP()))).start();
    }

    /**
     * Starts the service with GET_IP_ADDRESS_ACTION; the address comes back through
     * IP_ADDRESS_BROADCAST to whatever receiver is registered for it.
     */
    public static void sendIpBroadcast(Context context) {
        Intent openVpnIntent = new Intent(context, ZalrovexOpenVPNService.class);
        openVpnIntent.setAction(GET_IP_ADDRESS_ACTION);

        context.startService(openVpnIntent);
    }

    /**
     * Ignores the ticker text, title and time supplied by the base class, passing on only the
     * current profile, message and status.
     */
    @Override
    protected void showNotification(String msg, String tickerText, String title, long when, ConnectionStatus status) {
        VPNServiceNotificationUtils.showNotification(this, mProfile, msg, status);
    }

    /**
     * Empty, so last-level changes trigger nothing here.
     */
    protected void onLastLevelChanged(ConnectionStatus lastLevel) {
    }

    @Override
    protected Class getLogActivityClass() {
        return MainActivity.class;
    }

    @Override
    protected Class getServiceClass() {
        return ZalrovexOpenVPNService.class;
    }

    /**
     * Does nothing when there is no management connection; otherwise closes the proxy before
     * asking management to stop.
     */
    public static void stopVPNViaManager(boolean replaceConnection) {
        if (getManagement() != null) {
            stopStunnel();
            getManagement().stopVPN(replaceConnection);
        }
    }

    /**
     * Closes the proxy first so it never outlives the VPN when stopping goes through this override
     * rather than stopVPNViaManager.
     */
    @Override
    public boolean stopVPN(boolean replaceConnection) throws RemoteException {
        stopStunnel();
        return super.stopVPN(replaceConnection);
    }

    /**
     * True from the moment a start intent with a remote host is handled until a stop path clears
     * the field.
     */
    public static boolean isStunnelEnabled() {
        return stunnelServer != null;
    }

    /**
     * Each message goes to logcat and to TestLog, prefixed with the tag.
     */
    private static void log(String message) {
        Log.d(TAG, message);
        TestLog.write(TAG + " " + message, true);
    }

    /**
     * Handed out only for CONNECT_SERVICE_ACTION binds; getService gives in-process callers the
     * running service instance.
     */
    public class ZalrovexBinder extends Binder {
        public ZalrovexOpenVPNService getService() {
            return ZalrovexOpenVPNService.this;
        }
    }
}
