/*
 * Robolectric tests for Session.getSelectedProfile, which builds the VpnProfile the engine
 * receives from the stored config, the current location and stored credentials. setUp resets the
 * session and then stores an e-mail, a VPN password, a location and the config. Every call to
 * getSelectedProfile reads all of these again, so a test changes one setting and calls it once
 * more. The boolean argument asks for the antiprism variant.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.LocationMD;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;

import de.blinkt.openvpn.VpnProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Session.getSelectedProfile: the stored config as the engine gets it, and whose credentials. */
@RunWith(RobolectricTestRunner.class)
public class SelectedProfileTest {

    /** A config as location.php may send it: inline blocks escaped, the remote on 443 over TCP. */
    private static final String CONFIG = "client\ndev tun\nproto tcp\nremote vpn1.example 443 tcp\n"
            + "resolv-retry infinite\nauth-user-pass\n&lt;ca&gt;\nCERT\n&lt;/ca&gt;\n";

    /**
     * Installed afresh in setUp and passed to every Session and SettingsHelper call.
     */
    private Application app;

    @Before
    public void setUp() {
        app = AppHost.install();
        // Clears anything left in session storage first, so only the values stored below take
        // part.
        Session.resetAllDataForReauthorize(app);
        Session.saveEmail(app, "user@mail.example");
        SettingsHelper.saveVPNPassword(app, "vpn-secret");
        LocationMD location = new LocationMD();
        location.country = "Germany";
        location.city = "Frankfurt";
        Session.setCurrentLocation(app, location);
        Session.saveConfig(app, CONFIG);
    }

    @Test
    public void rewritesTheStoredConfigForFullPrivacyAndAntiprism() {
        VpnProfile plain = Session.getSelectedProfile(app, false);
        // With no option set, the remote stays as the config gives it: port 443 over TCP.
        assertEquals("vpn1.example:443/tcp", remotes(plain));
        // The escaped ca block is unescaped and parsed into an inline "ca" option that holds just
        // the "CERT\n" body.
        assertEquals("CERT\n", plain.mOptions.get("ca"));
        // The profile name is built as country(city).
        assertEquals("Germany(Frankfurt)", plain.mName);

        SettingsHelper.setFullPrivacy(app, true);
        // Full privacy rewrites the remote to port 1194 over UDP.
        assertEquals("vpn1.example:1194/udp", remotes(Session.getSelectedProfile(app, false)));

        // antiprism: through the local stunnel port, the server's own address routed outside
        VpnProfile antiprism = Session.getSelectedProfile(app, true);
        assertEquals("127.0.0.1:1194/tcp", remotes(antiprism));
        // A host route sends traffic to the real server through net_gateway, so the tunnel's own
        // connection does not go into the tunnel.
        assertEquals("vpn1.example 255.255.255.255 net_gateway", antiprism.mOptions.get("route"));
        assertEquals("CERT\n", antiprism.mOptions.get("ca"));

        LocationMD noCity = new LocationMD();
        noCity.country = "Germany";
        Session.setCurrentLocation(app, noCity);
        // Without a city the name is just the country, with no empty brackets.
        assertEquals("Germany", Session.getSelectedProfile(app, false).mName);
    }

    @Test
    public void credentialsComeFromTheAccountOrTheOwnLocation() {
        // For a provider location, the username is the account e-mail and the password is the
        // stored VPN password.
        VpnProfile account = Session.getSelectedProfile(app, false);
        assertEquals("user@mail.example", account.mUsername);
        assertEquals("vpn-secret", account.mPassword);

        LocationMD own = new LocationMD();
        own.country = "My locations";
        own.city = "Home box";
        own.isUserLocation = true;
        // A location flagged isUserLocation takes its credentials from the saved user-location
        // login and password instead.
        Session.setCurrentLocation(app, own);
        Session.saveUserLocationLogin(app, "me");
        Session.saveUserLocationPassword(app, "own-secret");
        VpnProfile ownProfile = Session.getSelectedProfile(app, false);
        assertEquals("me", ownProfile.mUsername);
        assertEquals("own-secret", ownProfile.mPassword);

        Session.saveUserLocationPassword(app, null);
        // A missing password or a missing config makes getSelectedProfile return null instead of
        // an incomplete profile.
        assertNull("no password, no profile", Session.getSelectedProfile(app, false));
        Session.saveConfig(app, null);
        assertNull("no config, no profile", Session.getSelectedProfile(app, false));
    }

    private static String remotes(VpnProfile profile) {
        StringBuilder out = new StringBuilder();
        for (VpnProfile.Remote remote : profile.mRemotes) {
            // Joins the remotes as host:port/proto with spaces between them. For example, a single
            // remote gives "vpn1.example:443/tcp".
            out.append(out.length() > 0 ? " " : "").append(remote.host).append(':').append(remote.port)
                    .append('/').append(remote.proto);
        }
        return out.toString();
    }
}
