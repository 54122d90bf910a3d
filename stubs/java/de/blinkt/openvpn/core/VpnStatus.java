/*
 * Stand-in for the OpenVPN engine's status holder (de.blinkt.openvpn.core.VpnStatus): the last
 * level set by the stand-in OpenVPNService, read by the screens' polling, and a log that goes to
 * logcat. No tunnel is made here.
 */
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class VpnStatus {

    private static final String TAG = "VpnStatus";

    private static volatile ConnectionStatus sLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    /** Connects begun while the previous one was not stopped, since the last read. */
    private static final AtomicInteger sReconnects = new AtomicInteger();

    public static ConnectionStatus getLastConnectionStatus() {
        return sLastLevel;
    }

    /** Connecting counts as active. */
    public static boolean isVPNActive() {
        ConnectionStatus level = sLastLevel;
        return level == ConnectionStatus.LEVEL_CONNECTED
                || level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                || level == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
    }

    /** Returns the reconnects counted since the previous call and starts counting again. */
    public static int getCountReconnectingFromLastChecked() {
        return sReconnects.getAndSet(0);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    static void updateState(ConnectionStatus level) {
        if (level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                && sLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED) {
            sReconnects.incrementAndGet();
        }
        sLastLevel = level;
        Log.i(TAG, "state " + level);
    }
}
