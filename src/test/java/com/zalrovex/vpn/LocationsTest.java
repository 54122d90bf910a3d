package com.zalrovex.vpn;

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
import com.zalrovex.vpn.model.ServerConfigMD;
import com.zalrovex.vpn.model.UserLocationMD;
import com.zalrovex.vpn.screens.LocationsActivity;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;

import de.blinkt.openvpn.core.ProfileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import free.snowd.vpn.R;

/** Job 12: the location picker: servers by country and latency, search, own locations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class LocationsTest {

    @After
    public void tearDown() {
        MainScreenTest.closeAll();
    }

    @Test
    public void listsTheServersByCountryAndLatencyFilteredBySearch() {
        Application app = signedIn(null);
        LocationsActivity screen = open(new Intent(app, LocationsActivity.class));
        ExpandableListView servers = screen.findViewById(R.id.servers_list);
        assertTrue(AppHost.waitFor(() -> servers.getExpandableListAdapter().getGroupCount() == 4, 10000));
        assertTrue(AppHost.visibleTexts(screen).contains("Germany\nJapan\nNetherlands\nUnited States\n"));

        ((EditText) screen.findViewById(R.id.search_edit_text)).setText("united");
        AppHost.settle(200);
        String shown = AppHost.visibleTexts(screen);
        assertTrue(shown, shown.contains("United States\nNew York\nLos Angeles\n"));
        assertFalse(shown.contains("Germany"));

        screen.findViewById(R.id.latency_tab).performClick();
        // each row: city, country, then the ping time once measured
        assertTrue(AppHost.waitFor(() -> AppHost.visibleTexts(screen).matches(measured("New York"))
                && AppHost.visibleTexts(screen).matches(measured("Los Angeles")), 5000));
        assertFalse(AppHost.visibleTexts(screen).contains("Tokyo"));
    }

    /** Adding, syncing, editing and deleting own locations: OwnLocationsTest (job 28). */
    @Test
    public void ownLocationPickConnectsWithItsOwnLogin() {
        Application app = signedIn(null);
        UserLocationMD home = new UserLocationMD();
        home.setName("Home box");
        home.setLogin("me");
        home.setPassword("own-secret");
        home.setConfig(((ServerConfigMD) API.config(Session.getToken(app), "2").responseServerAnswer).getData());
        assertTrue(Session.addUserLocation(home));

        LocationsActivity screen = open(new Intent(app, LocationsActivity.class));
        screen.findViewById(R.id.user_locations_tab).performClick();
        AppHost.settle(200);
        row(screen, "Home box").findViewById(R.id.serverCityName).performClick();

        MainActivityOld main = next(MainActivityOld.class);
        assertTrue(shows(main, "Connected. Your connection is secure", 15000));
        assertTrue(AppHost.visibleTexts(main).contains("\nHome box\n"));
        assertEquals("me", ProfileManager.getLastConnectedVpn().mUsername);
        assertEquals("own-secret", ProfileManager.getLastConnectedVpn().mPassword);
    }

    private static String measured(String city) {
        return "(?s).*\n" + city + "\nUnited States\n\\d+ ms\n.*";
    }

    /** The own-locations row whose name is this. */
    private static View row(LocationsActivity screen, String name) {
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
