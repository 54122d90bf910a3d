/*
 * Stand-in for the OpenVPN engine's profile store (de.blinkt.openvpn.core.ProfileManager): profiles
 * are kept in memory only, by UUID, with the profile last started by the stand-in OpenVPNService.
 * No tunnel is made here.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static ProfileManager sInstance;
    private static volatile VpnProfile sLastConnected;

    private final Map<String, VpnProfile> mProfiles = new ConcurrentHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ProfileManager();
        }
        return sInstance;
    }

    public void addProfile(VpnProfile profile) {
        mProfiles.put(profile.getUUID().toString(), profile);
    }

    /** Kept in memory: the profile object itself is stored, so later changes to it are seen. */
    public void saveProfile(Context context, VpnProfile profile) {
        addProfile(profile);
    }

    /** Nothing to write: the list lives in memory. */
    public void saveProfileList(Context context) {
    }

    public static VpnProfile getLastConnectedVpn() {
        return sLastConnected;
    }

    /** The user stopped the VPN: there is no last connected profile to restart any more. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        sLastConnected = null;
    }

    VpnProfile get(String uuid) {
        return mProfiles.get(uuid);
    }

    static void setConnectedVpnProfile(VpnProfile profile) {
        sLastConnected = profile;
    }
}
