/*
 * Stand-in for the OpenVPN engine's VPN service (de.blinkt.openvpn.core.OpenVPNService): no tunnel
 * is made here. Starting a profile (extra "<package>.profileUUID") moves VpnStatus to connecting,
 * then, off the main thread, to connected when one of the profile's remotes accepts a TCP
 * connection, or to not connected when none does. Stopping moves it to not connected.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {

    private static final int CONNECT_TIMEOUT_MILLIS = 3000;

    /** What stops the connection being made or held. */
    public interface Management {
        boolean stopVPN(boolean replaceConnection);
    }

    /** Set while a connection is being made or held, null otherwise. */
    private static volatile Management sManagement;

    protected VpnProfile mProfile;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Each start and stop begins a new attempt; a probe of an older one changes nothing. */
    private int mAttempt;

    public static Management getManagement() {
        return sManagement;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(getPackageName() + ".profileUUID");
        VpnProfile profile = uuid == null ? null : ProfileManager.getInstance(this).get(uuid);
        if (profile == null) {
            return START_NOT_STICKY;
        }
        mProfile = profile;
        ProfileManager.setConnectedVpnProfile(profile);
        final int attempt;
        synchronized (this) {
            attempt = ++mAttempt;
        }
        sManagement = replaceConnection -> stopConnection();
        setLevel(attempt, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, profile.mName);
        new Thread(() -> probe(attempt, profile), "OpenVPN stand-in").start();
        return START_STICKY;
    }

    /** The stand-in has no connection to hand over, so replaceConnection changes nothing. */
    public boolean stopVPN(boolean replaceConnection) throws RemoteException {
        return stopConnection();
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            mAttempt++;
            if (sManagement != null) {
                sManagement = null;
                VpnStatus.updateState(ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }
        super.onDestroy();
    }

    /** Called on the main thread for every level change. */
    protected void showNotification(String msg, String tickerText, String title, long when, ConnectionStatus status) {
    }

    /** Called on the main thread for every level change. */
    protected void onLastLevelChanged(ConnectionStatus lastLevel) {
    }

    protected Class getLogActivityClass() {
        return null;
    }

    protected Class getServiceClass() {
        return OpenVPNService.class;
    }

    private void probe(int attempt, VpnProfile profile) {
        for (VpnProfile.Remote remote : profile.mRemotes) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(remote.host, remote.port), CONNECT_TIMEOUT_MILLIS);
                String where = remote.host + ":" + remote.port;
                setLevel(attempt, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, where);
                setLevel(attempt, ConnectionStatus.LEVEL_CONNECTED, where);
                return;
            } catch (IOException e) {
                VpnStatus.logInfo("No answer from " + remote.host + ":" + remote.port + ": " + e);
            }
        }
        synchronized (this) {
            if (attempt == mAttempt) {
                sManagement = null;
            }
        }
        setLevel(attempt, ConnectionStatus.LEVEL_NOTCONNECTED, "");
    }

    private boolean stopConnection() {
        int attempt;
        boolean wasActive;
        synchronized (this) {
            attempt = ++mAttempt;
            wasActive = sManagement != null;
            sManagement = null;
        }
        setLevel(attempt, ConnectionStatus.LEVEL_NOTCONNECTED, "");
        return wasActive;
    }

    private void setLevel(int attempt, ConnectionStatus level, String msg) {
        synchronized (this) {
            if (attempt != mAttempt) {
                return;
            }
            VpnStatus.updateState(level);
        }
        long when = System.currentTimeMillis();
        mMainHandler.post(() -> {
            showNotification(msg, msg, null, when, level);
            onLastLevelChanged(level);
        });
    }
}
