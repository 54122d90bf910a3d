/*
 * Static helpers that read the screen's pixel sizes and density from the system resources and
 * decide whether the connected Wi-Fi network is encrypted. On Android 12 and later the Wi-Fi check
 * asks the system for the security type. Otherwise it looks up the connected access point among
 * the scan results by BSSID.
 */
package com.zalrovex.vpn.utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

/**
 * Screen sizes come from the system resources, so no Context is needed for them.
 */
public class DeviceUtils {

    /**
     * Capability markers that mean encryption; a scan result whose capabilities text holds any of
     * them counts as secure.
     */
    private static final String[] WIFI_SECURITY_CAPABILITIES = {"WEP", "PSK", "EAP", "SAE", "OWE"};

    /**
     * 0 when the system defines no status bar height.
     */
    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // A resource id of 0 means the lookup found nothing.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static float getWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static float getHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Example: 30 dp at density 2.0 gives 60 px.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * False only when the connected Wi-Fi network is known to be open (no encryption). When the
     * security cannot be found out, the network counts as secure.
     */
    public static boolean isWifiConnectionSecure(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return true;
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int type = info.getCurrentSecurityType();
            // UNKNOWN is not decided here; it falls through to the scan-result check below.
            if (type != WifiInfo.SECURITY_TYPE_UNKNOWN) {
                return type != WifiInfo.SECURITY_TYPE_OPEN;
            }
        }
        // Older systems: the scan result of the connected access point lists its security.
        List<ScanResult> results = wifiManager.getScanResults();
        // Without scan results or a BSSID nothing can be matched, so the network counts as secure.
        if (results == null || info.getBSSID() == null) return true;
        for (ScanResult result : results) {
            if (info.getBSSID().equalsIgnoreCase(result.BSSID)) {
                String capabilities = result.capabilities == null ? "" : result.capabilities;
                for (String security : WIFI_SECURITY_CAPABILITIES) {
                    if (capabilities.contains(security)) return true;
                }
                // The connected access point was found but lists none of the markers, e.g.
                // capabilities "[ESS]", so it is open.
                return false;
            }
        }
        // The access point is not among the scan results, so the security stays unknown.
        return true;
    }
}
