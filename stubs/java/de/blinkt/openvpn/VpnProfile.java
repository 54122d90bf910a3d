/*
 * Stand-in for the OpenVPN engine's VPN profile (de.blinkt.openvpn.VpnProfile): it holds what
 * ConfigParser read from an .ovpn config and the credentials the app sets; no tunnel is made here.
 */
package de.blinkt.openvpn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VpnProfile {

    public String mName;
    public String mUsername;
    public String mPassword;
    public int mVersion;

    /** Every "remote" line of the config, in order. */
    public final List<Remote> mRemotes = new ArrayList<>();
    /** The config asked for a user name and password (auth-user-pass). */
    public boolean mAuthUserPass;
    /** Every other option by name: its arguments, or an inline block's body; repeats joined by '\n'. */
    public final Map<String, String> mOptions = new LinkedHashMap<>();

    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }

    public static class Remote {
        public final String host;
        public final int port;
        /** As the config names it, e.g. "udp" or "tcp-client". */
        public final String proto;

        public Remote(String host, int port, String proto) {
            this.host = host;
            this.port = port;
            this.proto = proto;
        }
    }
}
