/*
 * Exercises smart connect in three ways: from the main screen with a live connection, through its
 * own settings screen, and directly through SmartConnect with a listener that fails each location
 * it is offered. Each test starts with a fresh app and an auto-registered user from VpnSteps.
 * tearDown closes the main screen and stops any VPN, so the next test starts unconnected. One test
 * rewrites the server's data file to list a single location and restores the saved bytes in
 * finally, so later tests see the full list again.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.kyleduo.switchbutton.SwitchButton;
import com.zalrovex.vpn.async.SmartConnect;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.LocationMD;
import com.zalrovex.vpn.screens.LocationsActivity;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.screens.SmartConnectActivity;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.ApiServerHost;
import com.zalrovex.vpn.testsupport.AppHost;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import free.snowd.vpn.R;

/** Job 13: smart connect from the main screen, its screen, and how it picks and falls through. */
@RunWith(RobolectricTestRunner.class)
public class SmartConnectTest {

    @After
    public void tearDown() {
        // Runs even when a test fails, so a connection left up never carries into the next test.
        VpnSteps.close();
    }

    @Test
    public void smartConnectConnectsAndItsSwitchOffOpensLocations() {
        Application app = AppHost.install();
        VpnSteps.autoUser(app);
        MainActivityOld main = VpnSteps.mainScreen(app);
        assertTrue(AppHost.visibleTexts(main).contains("Smart Connect"));

        assertTrue(VpnSteps.tapSwitch(ConnectionStatus.LEVEL_CONNECTED, 15000));
        // Session holds the location smart connect picked, and the main screen shows it as
        // "Country (City)".
        String shown = Session.getCountryName(app) + " (" + Session.getCityName(app) + ")";
        // Smart connect did not settle on Tokyo.
        assertNotEquals("Tokyo", Session.getCityName(app));
        assertTrue(AppHost.waitFor(() -> AppHost.visibleTexts(main).contains(shown), 3000));

        main.findViewById(R.id.footerButton).performClick();
        SmartConnectActivity screen = AppHost.next();
        SwitchButton smartSwitch = screen.findViewById(R.id.switch_smart_connect);
        assertTrue(smartSwitch.isChecked());
        smartSwitch.setChecked(false);
        // Gives the switch change time to be saved and the screen time to react before the checks.
        AppHost.settle(700);
        assertFalse(SettingsHelper.getSmartConnect(app));
        // Turning smart connect off closes this screen and opens the locations list instead.
        assertTrue(screen.isFinishing());
        assertTrue(AppHost.next() instanceof LocationsActivity);
    }

    @Test
    public void mainScreenMovesOnWhenALocationFails() throws Exception {
        Application app = AppHost.install();
        VpnSteps.autoUser(app);
        // The original data, written back in finally whatever happens.
        byte[] saved = Files.readAllBytes(ApiServerHost.dataFile().toPath());
        try {
            // the server now lists Tokyo alone: nobody listens on its port
            JSONObject json = new JSONObject(new String(saved, StandardCharsets.UTF_8));
            JSONArray locations = json.getJSONArray("locations");
            // Keeps only the last entry of the list, Tokyo, as a one-element array.
            JSONArray tokyo = new JSONArray().put(locations.get(locations.length() - 1));
            ApiServerHost.writeData(json.put("locations", tokyo).toString().getBytes(StandardCharsets.UTF_8));

            // Taps the switch without waiting for any level, because this connection is expected
            // to fail.
            VpnSteps.mainScreen(app).findViewById(R.id.switch_layout).performClick();
            assertTrue("Tokyo tried", AppHost.waitFor(() -> "Tokyo".equals(Session.getCityName(app)), 10000));
            // after the failed attempt smart connect moves on, finds no location left and says so
            assertTrue(AppHost.waitFor(() -> "Please check your internet connection".equals(
                    ShadowToast.getTextOfLatestToast()), 15000));
            // Once smart connect gives up, no VPN is left active.
            assertFalse(VpnStatus.isVPNActive());
        } finally {
            ApiServerHost.writeData(saved);
        }
    }

    @Test
    public void triesReachableLocationsFastestFirstAndMovesOnWhenOneFails() {
        Application app = AppHost.install();
        VpnSteps.autoUser(app);
        List<String> offers = offersWhenEachFails(app);
        // a free user gets each location once, in latency order, then smart connect gives up
        assertEquals(6, offers.size());
        // The first five offers are all different, so no location is offered twice.
        assertEquals(5, new java.util.HashSet<>(offers.subList(0, 5)).size());
        assertEquals("empty", offers.get(5));

        // a premium user gets each location twice: normal first, then forced through stunnel
        VpnSteps.premiumUser(app);
        offers = offersWhenEachFails(app);
        // Ten offers, two for each of the five locations, then "empty".
        assertEquals(11, offers.size());
        for (int i = 0; i < 10; i += 2) {
            // In each pair the same city comes back forced through stunnel.
            assertEquals(offers.get(i).replace(" normal", " stunnel"), offers.get(i + 1));
            assertTrue(offers.get(i).endsWith(" normal"));
        }
    }

    /** Runs smart connect, failing every location it offers as the main screen reports a failure. */
    private List<String> offersWhenEachFails(Application app) {
        // A bare activity is enough context for SmartConnect; no main screen takes part in this
        // run.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Synchronized, because the callbacks may add offers on another thread while waitFor reads
        // the list.
        List<String> offers = Collections.synchronizedList(new ArrayList<>());
        List<Integer> latencies = new ArrayList<>();
        // A one-element array lets the anonymous listener reach the SmartConnect it is passed to.
        SmartConnect[] smart = new SmartConnect[1];
        smart[0] = new SmartConnect(activity, new SmartConnect.ChangeSmartConnectionStateListener() {
            public void onLoadingLocation() { }
            public void onCountingLatency() { }
            public void onConnectionError() { offers.add("error"); }
            public void onLocationListEmpty() { offers.add("empty"); }

            public void onTryingConnectToLocation(LocationMD location, boolean forciblyStunnel) {
                offers.add(location.city + (forciblyStunnel ? " stunnel" : " normal"));
                latencies.add(location.latency);
                // Asking for the next location right away treats every offer as a failed attempt.
                smart[0].startConnectingToNextLocations();
            }
        });
        smart[0].startSmartConnect();
        // Either end signal stops the wait. "error" ends a run as well as "empty".
        assertTrue(AppHost.waitFor(() -> offers.contains("empty") || offers.contains("error"), 10000));
        List<Integer> sorted = new ArrayList<>(latencies);
        Collections.sort(sorted);
        // Latencies must never decrease, so locations are offered fastest first. For a premium
        // user each value appears twice in a row, which keeps the list sorted.
        assertEquals(sorted, latencies);
        return offers;
    }
}
