/*
 * Tests LocationsActivity with the static helpers of MainScreenTest: signedIn makes a fresh
 * account, open and next start screens and record them, and shows draws frames until a status line
 * appears. The first test checks grouping by country, search filtering and the ping times on the
 * latency tab. The second connects to Frankfurt, adds an own location whose config puts two silent
 * remotes first, picks it, and follows the old connection ending, the slow connecting phase and
 * the connection made with the location's own login.
 */
package com.zalrovex.vpn;

import static com.zalrovex.vpn.MainScreenTest.CONNECTED;
import static com.zalrovex.vpn.MainScreenTest.next;
import static com.zalrovex.vpn.MainScreenTest.open;
import static com.zalrovex.vpn.MainScreenTest.shows;
import static com.zalrovex.vpn.MainScreenTest.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.ServerConfigMD;
import com.zalrovex.vpn.model.UserLocationMD;
import com.zalrovex.vpn.screens.LocationsActivity;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;
import com.zalrovex.vpn.utils.UserUtils;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import free.snowd.vpn.R;

/** Job 12: the location picker: servers by country and latency, search, own locations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class LocationsTest {

    @After
    public void tearDown() {
        // The helpers keep opened screens in a static list, so without this the status polling and
        // any live VPN would carry over into the next test.
        MainScreenTest.closeAll();
    }

    @Test
    public void listsTheServersByCountryAndLatencyFilteredBySearch() {
        Application app = signedIn(null);
        LocationsActivity screen = open(new Intent(app, LocationsActivity.class));
        ExpandableListView servers = screen.findViewById(R.id.servers_list);
        // Four groups are the four countries; the wait covers the list filling only after the
        // locations request answers.
        assertTrue(AppHost.waitFor(() -> servers.getExpandableListAdapter().getGroupCount() == 4, 10000));
        // Countries come in alphabetical order, one text per line.
        assertTrue(AppHost.visibleTexts(screen).contains("Germany\nJapan\nNetherlands\nUnited States\n"));

        ((EditText) screen.findViewById(R.id.search_edit_text)).setText("united");
        AppHost.settle(200);
        String shown = AppHost.visibleTexts(screen);
        // The lower-case "united" matches "United States", so the search ignores case, and the
        // matching group shows its two cities.
        assertTrue(shown, shown.contains("United States\nNew York\nLos Angeles\n"));
        assertFalse(shown.contains("Germany"));

        screen.findViewById(R.id.latency_tab).performClick();
        // each row: city, country, then the ping time once measured
        assertTrue(AppHost.waitFor(() -> AppHost.visibleTexts(screen).matches(measured("New York"))
                && AppHost.visibleTexts(screen).matches(measured("Los Angeles")), 5000));
        // The search text is still in force on the latency tab, so only the United States cities
        // get rows.
        assertFalse(AppHost.visibleTexts(screen).contains("Tokyo"));
    }

    /**
     * A pick made while connected (job 16) ends that connection first, so the new one goes through
     * its own connecting phase. Adding, syncing, editing and deleting own locations:
     * OwnLocationsTest (job 28).
     */
    @Test
    public void ownLocationPickWhileConnectedReconnectsWithItsOwnLogin() throws Exception {
        Application app = signedIn("FRIEND7DAYS");
        // Smart connect is turned off before connecting to a chosen location, as in
        // MainScreenTest.
        SettingsHelper.setSmartConnect(app, false);
        MainScreenTest.chooseLocation("Frankfurt");
        MainActivityOld connected = open(UserUtils.getMainActivityIntent(app));
        connected.findViewById(R.id.switch_layout).performClick();
        assertTrue(shows(connected, CONNECTED, 15000));

        List<Socket> held = new ArrayList<>();
        // Try-with-resources closes the silent server first, and the finally block then closes
        // every socket collected in held.
        try (ServerSocket silent = ConnectChecksTest.silentServer(held)) {
            // Two remotes that never answer (3 s each) before the location's own server.
            String config = ((ServerConfigMD) API.config(Session.getToken(app), "2").responseServerAnswer).getData();
            String slow = "remote 127.0.0.1 " + silent.getLocalPort() + " tcp\n";
            // Everything before the first "remote " line is kept, and the two slow remotes go in
            // front of it. Example: "client\nremote a 1194 udp\n" becomes "client\n" + slow + slow
            // + "remote a 1194 udp\n". A config with no remote line would make indexOf return -1
            // and substring throw.
            int firstRemote = config.indexOf("remote ");
            UserLocationMD home = new UserLocationMD();
            home.setName("Home box");
            home.setLogin("me");
            home.setPassword("own-secret");
            home.setConfig(config.substring(0, firstRemote) + slow + slow + config.substring(firstRemote));
            assertTrue(Session.addUserLocation(home));

            LocationsActivity screen = open(new Intent(app, LocationsActivity.class));
            screen.findViewById(R.id.user_locations_tab).performClick();
            AppHost.settle(200);
            row(screen, "Home box").findViewById(R.id.serverCityName).performClick();
            // Right after the pick, the old connection has already ended before anything new is
            // tried.
            assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLastConnectionStatus());

            MainActivityOld main = next(MainActivityOld.class);
            // The silent remotes delay the connection, so it cannot be up within 2 s, and the
            // status stays in the no-server-reply phase.
            assertFalse(shows(main, CONNECTED, 2000));
            assertEquals(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, VpnStatus.getLastConnectionStatus());
            assertTrue(shows(main, CONNECTED, 15000));
            assertTrue(AppHost.visibleTexts(main).contains("\nHome box\n"));
            assertEquals("me", ProfileManager.getLastConnectedVpn().mUsername);
            // The profile that connected carries the own location's login, not the account's.
            assertEquals("own-secret", ProfileManager.getLastConnectedVpn().mPassword);
        } finally {
            for (Socket socket : held) {
                socket.close();
            }
        }
    }

    /**
     * (?s) lets .* cross newlines, so the row can sit anywhere in the screen text. Example match:
     * "...\nNew York\nUnited States\n42 ms\n...".
     */
    private static String measured(String city) {
        return "(?s).*\n" + city + "\nUnited States\n\\d+ ms\n.*";
    }

    /** The own-locations row whose name is this. */
    private static View row(LocationsActivity screen, String name) {
        // Only rows currently laid out are children of the list, so the row must be on screen; the
        // first row whose name matches is returned.
        ExpandableListView list = screen.findViewById(R.id.user_locations_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowName = list.getChildAt(i).findViewById(R.id.serverCityName);
            if (rowName != null && rowName.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
